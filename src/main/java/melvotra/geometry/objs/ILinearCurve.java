/*
 * Curve given by an indexed list of vertices, with new instances made through newCurve. close
 * wraps an open curve in ClosedLinearCurve only when it has more than two vertices and its first
 * and last vertices are exactly equal. Each vertex gets a drag handle that copies all vertices at
 * begin, replaces its own vertex on each modify, and rebuilds the curve.
 */
package melvotra.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;

public interface ILinearCurve extends ICurve, IManipulatable {
	int getNumVerts();
	Point3d getVert(int ix);

	@Override
	ILinearCurve transform(TransformInfo ti, int options);
	@Override
	ILinearCurve optimize(IPointOptimizer pool);

	ILinearCurve newCurve(Point3d... verts);

	@Override
	ILinearCurve reverse();

	@Override
	default ICurve close() {
		if (isClosed()) return this;
		// Point3d.equals compares components exactly: vertices A,B,A close, A,A do not, and null
		// is returned whenever closing is not possible.
		if (getNumVerts() > 2 && getVert(0).equals(getVert(getNumVerts()-1)))
			return new ClosedLinearCurve(this);
		else return null;
	}

	@Override
	default void generateManipHandles(Consumer<? super IHandle> handles) {
		for (int m = 0; m < getNumVerts(); m++)
			handles.accept(new Handle(this, m));
	}


	static class Handle implements IHandle {
		private ILinearCurve geom;
		private final int ix;
		private Point3d[] t_verts; // temporary

		/**
		 * @param ix index of the handled vertex in the geom's verts
		 */
		public Handle(ILinearCurve geom, int ix) {
			this.geom = geom;
			this.ix = ix;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality uses the vertex index only, so handles for the same index on different
			// curves compare equal.
			return obj == this ||
				(obj instanceof Handle && ((Handle)obj).ix == ix);
		}

		@Override
		public IGeomNode getGeom() {
			// Reads the vertex from the curve as currently held, so it follows the drag.
			return GeomNodeUtil.newNode(new Point(geom.getVert(ix)));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			// modify writes into this array, so begin must be called first.
			t_verts = new Point3d[geom.getNumVerts()];
			for (int m = 0; m < t_verts.length; m++)
				t_verts[m] = geom.getVert(m);
		}

		@Override
		public Object modify(IsectInfo constraintInfo, Point3d newLoc) {
			t_verts[ix] = newLoc;
			// Rebuilds the whole curve from the array, with one vertex replaced, on every move.
			geom = geom.newCurve(t_verts);
			return geom;
		}

		@Override
		public Object end() {
			// Returns the last built curve; end makes no further change.
			t_verts = null;
			return geom;
		}
	}
}
