/*
 * Models an axis-aligned rectangle lying in a plane perpendicular to one coordinate axis (d_plane)
 * at coordinate d_planeVal, stored as 2D bounds in that plane's local axes (X plane uses y,z; Y
 * plane uses x,z; Z plane uses x,y). Vertices, bounds, normals, classification and handles are all
 * derived from these fields, and the flipped flag reverses vertex order and normal sign. Every
 * derived rectangle (flip, aligned transform, handle drags) is routed through modify, and
 * transforms that leave axis alignment fall back to a general Quad.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class AARectangle extends AFace implements IPolygon, IManipulatable{
	static final long serialVersionUID = 1L;
	
	/**
	 * Axis codes stored in d_plane; they also select the local axis mapping used throughout.
	 */
	public static final byte X=0, Y=1, Z=2;
	public final byte d_plane;
	public final double d_planeVal;
	public final double d_minx;
	public final double d_miny;
	public final double d_maxx;
	public final double d_maxy;
	/** If true, flip orientation on retrieval */
	public final boolean flipped;
	
	
	public AARectangle() {
		this(Z, 0, 0, 0, 1, 1, false);
	}
	
	public AARectangle(byte plane, double planeVal, double minx, double miny,
			double maxx, double maxy, boolean flipped) {
		d_minx = minx;
		d_miny = miny;
		d_maxx = maxx;
		d_maxy = maxy;
		d_plane = plane;
		d_planeVal = planeVal;
		this.flipped = flipped;
	}
	@Override
	public IPolygon optimize(IPointOptimizer pool) {
		return this;
	}
	
	/**
	 * Chooses the plane from the first axis (checked X, then Y, then Z) on which both points agree
	 * within tol, and takes the min/max of the other two coordinates as bounds; returns null when
	 * no axis agrees. Example: p1=(0,1,2), p2=(0,3,5) gives plane X, planeVal 0, bounds x 1..3, y
	 * 2..5.
	 */
	public static AARectangle construct(Point3d p1, Point3d p2, double tol, boolean flipped) {
		byte plane;
		double planeVal;
		double minx, maxx, miny, maxy;
		if(theUtil.eq(p1.x, p2.x, tol)) {
			plane = X;
			planeVal = p1.x;
			minx = Math.min(p1.y,p2.y);
			maxx = Math.max(p1.y,p2.y);
			miny = Math.min(p1.z,p2.z);
			maxy = Math.max(p1.z,p2.z);
		} else if(theUtil.eq(p1.y, p2.y, tol)) {
			plane = Y;
			planeVal = p1.y;
			minx = Math.min(p1.x,p2.x);
			maxx = Math.max(p1.x,p2.x);
			miny = Math.min(p1.z,p2.z);
			maxy = Math.max(p1.z,p2.z);
		} else if(theUtil.eq(p1.z, p2.z, tol)) {
			plane = Z;
			planeVal = p1.z;
			minx = Math.min(p1.x,p2.x);
			maxx = Math.max(p1.x,p2.x);
			miny = Math.min(p1.y,p2.y);
			maxy = Math.max(p1.y,p2.y);
		} else {
			return null;
		}
		return new AARectangle(plane, planeVal, minx, miny, maxx, maxy, flipped);
	}
	/**
	 * Single hook that flipOrient, transformAligned, PlaneHandle and VertHandle all pass their new
	 * rectangle through; here it returns the argument unchanged.
	 */
	public AARectangle modify(AARectangle rect) {
		return rect;
	}
	@Override
	public AARectangle flipOrient() {
		return modify(new AARectangle(d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy, !flipped));
	}

	@Override
	public AABox getBoundingBox(AABox bb) {
		// Adds the two opposite corners mapped back to 3D; a d_plane value outside X/Y/Z adds
		// nothing and leaves bb as given.
		switch(d_plane) {
		case X:
			bb.addPoint(d_planeVal, d_minx, d_miny);
			bb.addPoint(d_planeVal, d_maxx, d_maxy);
			break;
		case Y:
			bb.addPoint(d_minx, d_planeVal, d_miny);
			bb.addPoint(d_maxx, d_planeVal, d_maxy);
			break;
		case Z:
			bb.addPoint(d_minx, d_miny, d_planeVal);
			bb.addPoint(d_maxx, d_maxy, d_planeVal);
			break;
		}
		return bb;
	}
	@Override
	public void getBoundary(List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}
	public Point2d getMin() {
		return new Point2d(d_minx, d_miny);
	}
	public Point2d getMax() {
		return new Point2d(d_maxx, d_maxy);
	}
	
	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}
	@Override
	public IDOF getRetainingDOF() {
		return IDOF.ALIGNED;
	}
	/**
	 * Transforms only the two bounding-box corners and rebuilds with construct at tolerance 1e-9;
	 * if the transformed corners share no coordinate within that tolerance, construct gives null
	 * and this method returns null.
	 */
	private AARectangle transformAligned(TransformInfo xform) {
		Matrix4d mat = xform.getMatrix();
		AABox bb = getBoundingBox(new AABox());
		Point3d min = Util3D.xform(mat, bb.getMin());
		Point3d max = Util3D.xform(mat, bb.getMax());
		return modify(construct(min, max, 1e-9, flipped));
	}
	@Override
	public IPolygon transform(TransformInfo ti, int options) {
		if(ti.isIdentity()) {
			return this; //Short Circuit
		}
		
		// The aligned path is taken only when option bit 1 is set and the transform keeps axis
		// alignment; otherwise the rectangle becomes a Quad carrying the full matrix.
		if(GeomUtil.test(options, 1) &&
				ti.isAccepted(IDOF.ALIGNED)) {
			return transformAligned(ti);
		}
		
		return toQuad(ti.getMatrix());
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof AARectangle)) {
			return false;
		}
		AARectangle rect = (AARectangle)obj;
		// Exact coordinate comparison with no tolerance; hashCode uses the same fields, so equal
		// rectangles hash equally.
		return d_plane == rect.d_plane &&
				d_planeVal == rect.d_planeVal &&
				getMin().equals(rect.getMin()) &&
				getMax().equals(rect.getMax()) &&
				flipped == rect.flipped;
	}
	@Override
	public int hashCode() {
		return d_plane + theUtil.hashCode(d_planeVal) + getMin().hashCode() + 
				getMax().hashCode() + Boolean.hashCode(flipped);
	}
	/**
	 * Convert to the equivalent Quad (with optional transform to global space)
	 * @param parentXform Matrix to xform to global space
	 * @return Converted quad
	 */
	public Quad toQuad(Matrix4d parentXform) {
		// Vertices are taken in getPoint order, so the quad keeps the flipped orientation; a null
		// matrix leaves them in local space.
		Point3d p1 = getPoint(0,0);
		Point3d p2 = getPoint(0,1);
		Point3d p3 = getPoint(0,2);
		Point3d p4 = getPoint(0,3);
		if(parentXform != null) {
			parentXform.transform(p1);
			parentXform.transform(p2);
			parentXform.transform(p3);
			parentXform.transform(p4);
		}
		return new Quad(p1,p2,p3,p4);
	}
	@Override
	public Vector3d getNormalIfValid(boolean ccw) {
		Vector3d norm;
		switch(d_plane) {
		case X: norm = new Vector3d(1,0,0); break;
		case Y: norm = new Vector3d(0,1,0); break;
		default: norm = new Vector3d(0,0,1);
		}
		// The unflipped vertex order runs counter-clockwise about the positive axis, so the normal
		// points along +axis exactly when ccw differs from flipped. Example: Z plane, unflipped,
		// ccw=true gives (0,0,1).
		if(ccw == flipped) {
			norm.negate();
		}
		return norm;
	}
	@Override
	public Plane3d getPlaneIfValid(boolean ccw) {
		Plane3d result;
		switch(d_plane) {
		case X: result = new Plane3d(1,0,0, -d_planeVal); break;
		case Y: result = new Plane3d(0,1,0, -d_planeVal); break;
		case Z: result = new Plane3d(0,0,1, -d_planeVal); break;
		// Unlike getNormalIfValid, which treats any unknown d_plane as Z, an unknown plane code
		// yields null here.
		default: return null;
		}
		if(ccw == flipped) {
			result.negateEq();
		}
		return result;
	}
	@Override
	public int getNumLoops() {
		return 1;
	}
	@Override
	public int getNumPoints(int loop) {
		assert loop == 0;
		return 4;
	}
	@Override
	public Point3d getPoint(int loop,int ix) {
		assert ix < 4 && loop == 0;
		// Reversing the index reverses the winding, which is how the flipped flag changes
		// orientation without storing other coordinates.
		if(flipped) {
			ix = 3 - ix;
		}
		switch(d_plane) {
		case X:
			switch(ix) {
			case 0: return new Point3d(d_planeVal, d_minx, d_miny);
			case 1: return new Point3d(d_planeVal, d_maxx, d_miny);
			case 2: return new Point3d(d_planeVal, d_maxx, d_maxy);
			default: return new Point3d(d_planeVal, d_minx, d_maxy);
			}
		case Y:
			// The order runs min-z then max-z first so that, read in the (z,x) plane, the loop
			// stays counter-clockwise about +y, matching the unflipped normal.
			switch(ix) {
			case 0: return new Point3d(d_minx, d_planeVal, d_miny);
			case 1: return new Point3d(d_minx, d_planeVal, d_maxy);
			case 2: return new Point3d(d_maxx, d_planeVal, d_maxy);
			default: return new Point3d(d_maxx, d_planeVal, d_miny);
			}
		default:
			switch(ix) {
			case 0: return new Point3d(d_minx, d_miny, d_planeVal);
			case 1: return new Point3d(d_maxx, d_miny, d_planeVal);
			case 2: return new Point3d(d_maxx, d_maxy, d_planeVal);
			default: return new Point3d(d_minx, d_maxy, d_planeVal);
			}
		}
	}
	@Override
	public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw) {
		// Triangulates in local space by passing a null matrix to toQuad.
		return toQuad(null).triangulate(errorTol, ccw);
	}
	@Override
	public PointClassify classify(Point3d p, double tol) {
		// Only the two in-plane coordinates are tested; the point's distance from the plane is
		// ignored.
		switch(d_plane) {
		case X: return classify(p.y, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
		case Y: return classify(p.x, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
		default: return classify(p.x, p.y, d_minx, d_maxx, d_miny, d_maxy, tol);
		}
	}
	/**
	 * A point within tol of the box is ON_BOUNDARY if it is within tol of any edge value, else
	 * INSIDE. Example: bounds 0..2 by 0..1, tol 0.01: (1,0.005) is ON_BOUNDARY, (1,0.5) INSIDE,
	 * (3,0.5) OUTSIDE.
	 */
	private static PointClassify classify(double lx, double ly, double minx, double maxx,
			double miny, double maxy, double tol) {
		if(theUtil.ge(lx, minx, tol) &&
			theUtil.le(lx, maxx, tol) &&
			theUtil.ge(ly, miny, tol) &&
			theUtil.le(ly, maxy, tol)) {
			if(theUtil.eq(lx, minx, tol) ||
				theUtil.eq(lx, maxx, tol) ||
				theUtil.eq(ly, miny, tol) ||
				theUtil.eq(ly, maxy, tol)) {
				return PointClassify.ON_BOUNDARY; 
			} else {
				return PointClassify.INSIDE;
			}
		}
		return PointClassify.OUTSIDE;
	}
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		// One handle per corner, named by which bound each local coordinate drives, then one
		// handle that moves the whole plane.
		handles.accept(new VertHandle(this,VertHandle.MIN_X,VertHandle.MIN_Y));
		handles.accept(new VertHandle(this,VertHandle.MIN_X,VertHandle.MAX_Y));
		handles.accept(new VertHandle(this,VertHandle.MAX_X,VertHandle.MIN_Y));
		handles.accept(new VertHandle(this,VertHandle.MAX_X,VertHandle.MAX_Y));
		handles.accept(new PlaneHandle(this));
	}
	
	public static class PlaneHandle extends APlaneHandle<AARectangle> {
		public PlaneHandle(AARectangle geom) {
			super(geom);
		}
		@Override
		public boolean equals(Object obj) {
			return super.equals(obj) && obj instanceof PlaneHandle;
		}
		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(getManipGeom());
		}
		@Override
		protected Vector3d getPlaneNormal(AARectangle geom) {
			return geom.getPlane(true).getNormal();
		}
		@Override
		protected AARectangle modify(AARectangle origGeom, double offset) {
			return origGeom.modify(new AARectangle(
					origGeom.d_plane, 
					origGeom.d_planeVal + offset, 
					origGeom.d_minx, 
					origGeom.d_miny, 
					origGeom.d_maxx, 
					origGeom.d_maxy, 
					origGeom.flipped));
		}
		
	}
	
	public static class VertHandle implements IHandle {
		/**
		 * Indexes into the array returned by getCoords, which is ordered minx, miny, maxx, maxy.
		 */
		public static final int MIN_X = 0, MIN_Y = 1, MAX_X = 2, MAX_Y = 3;
		private AARectangle geom;
		/**
		 * Drag limits fixed at construction from the rectangle as it was then: the dragged
		 * corner's two entries are opened to the extremes, leaving the opposite edges as limits.
		 * Example: MAX_X,MAX_Y on bounds 0..2 by 0..1 gives {0,0,MAX,MAX}.
		 */
		private final double[] bounds;
		private final int[] coords;
		public VertHandle(AARectangle geom, int coordx, int coordy) {
			this.geom = geom;
			final double[] maxBounds = new double[] {-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
			bounds = getCoords(geom);
			bounds[coordx] = maxBounds[coordx];
			bounds[coordy] = maxBounds[coordy];
			coords = new int[] {coordx, coordy};
		}
		@Override
		public boolean equals(Object obj) {
			// Equality depends only on which corner is driven, not on the rectangle.
			return obj == this || (obj instanceof VertHandle && Arrays.equals(
					((VertHandle)obj).coords, coords));
		}
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}
		private static double[] getCoords(AARectangle geom) {
			return new double[] {geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy};
		}
		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new Point(getLocation()));
		}
		protected Point3d getLocation() {
			// Reads the driven bounds and maps local (x,y) plus the plane coordinate back to 3D
			// using the same axis mapping as getPoint.
			final double[] verts = getCoords(geom);
			final double lx = verts[coords[0]];
			final double ly = verts[coords[1]];
			final double lz = geom.d_planeVal;
			switch(geom.d_plane) {
			case X: return new Point3d(lz, lx, ly);
			case Y: return new Point3d(lx, lz, ly);
			case Z: return new Point3d(lx, ly, lz);
			}
			assert false;
			return null;
		}
		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return new PlanarConstraint(geom.getPlane(true));
		}
		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {}
		@Override
		public AARectangle modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
			double lx, ly;
			// Projects the new location onto the plane's local axes, discarding the out-of-plane
			// coordinate.
			switch(geom.d_plane) {
			case X: lx = newLoc.y; ly = newLoc.z; break;
			case Y: lx = newLoc.x; ly = newLoc.z; break;
			case Z: lx = newLoc.x; ly = newLoc.y; break;
			default: throw new ManipException();
			}
			// Clamping against the opposite edges keeps min no greater than max. Example: dragging
			// the max-x corner of a 0..2 rectangle to x=-1 stops at 0.
			if(lx < bounds[0]) {
				lx = bounds[0];
			} else if(lx > bounds[2]) {
				lx = bounds[2];
			}
			if(ly < bounds[1]) {
				ly = bounds[1];
			} else if(ly > bounds[3]) {
				ly = bounds[3];
			}
			final double[] verts = getCoords(geom);
			verts[coords[0]] = lx;
			verts[coords[1]] = ly;
			// Stores the result so later drags and end build on the latest rectangle while bounds
			// stay as first computed.
			geom = geom.modify(new AARectangle(geom.d_plane, geom.d_planeVal, verts[0], verts[1],
					verts[2], verts[3], geom.flipped));
			return geom;
		}
		@Override
		public Object end() {
			return geom;
		}
	}

}
