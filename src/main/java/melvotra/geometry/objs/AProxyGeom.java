/*
 * Wraps a single base geometry and forwards queries, picking and searching to it, while any
 * operation that yields a new base geometry is rewrapped through the subclass's replace. When the
 * base operation returns the same base object, the proxy returns itself, so callers can detect no
 * change by identity. Manipulation handles from a manipulatable base are wrapped so each drag also
 * produces a rewrapped proxy.
 */
package melvotra.geometry.objs;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;

public abstract class AProxyGeom implements IProxyGeom, IManipulatable {
	static final long serialVersionUID = 1L;
	
	public final IGeom geom;
	
	public AProxyGeom(IGeom geom) {
		this.geom = geom;
	}
	/**
	 * Builds a proxy of the same kind around a different base geometry; all rewrapping in this
	 * class goes through it.
	 */
	protected abstract AProxyGeom replace(IGeom g);
	
	@Override
	public IGeom getBase() {
		return geom;
	}

	@Override
	public boolean isManifold() {
		return geom.isManifold();
	}

	@Override
	public boolean canBeMadeManifold() {
		return geom.canBeMadeManifold();
	}

	@Override
	public Pair<IGeom, IntUnaryOperator> makeManifold() {
		// A null result means the base cannot be made manifold; an unchanged base returns this
		// proxy with an identity index map; otherwise the base's new geometry is wrapped and its
		// index map is passed through.
		Pair<IGeom, IntUnaryOperator> result = geom.makeManifold();
		if(result == null) {
			//Can't do it
			return null;
		}
		if(result.v1 == geom) {
			//No change
			return new Pair<>(this, i -> i);
		}
		return new Pair<>(replace(result.v1), result.v2);
	}
	@Override
	public boolean canExplode() {
		return true;
	}
	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		// Explodes to the wrapped base itself, dropping whatever the proxy adds.
		prims.add(geom);
		return prims;
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		return geom.getBoundingBox(aabb);
	}

	@Override
	public IDOF getDOF() {
		return geom.getDOF();
	}
	@Override
	public IDOF getRetainingDOF() {
		return geom.getRetainingDOF();
	}
	@Override
	public boolean getBakeTransform() {
		return geom.getBakeTransform();
	}
	@Override
	public int getNumPrims(int types) {
		return geom.getNumPrims(types);
	}
	@Override
	public Iterator<Byte> iteratePrimTypes(int offset) {
		return geom.iteratePrimTypes(offset);
	}
	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform) {
		return geom.isAxisAlignedBlock(parentXform);
	}
	@Override
	public boolean isShell() {
		return geom.isShell();
	}

	@Override
	public IGeom optimize(IPointOptimizer pool) {
		IGeom result = geom.optimize(pool);
		if(result == geom) {
			return this;
		}
		return replace(result);
	}

	@Override
	public IGeom transform(TransformInfo ti, int options) {
		// Identity transforms return before reaching the base, so no base work or rewrap happens.
		if(ti.isIdentity()) {
			return this;
		}
		IGeom result = geom.transform(ti, options);
		if(result == geom) {
			return this;
		}
		return replace(result);
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter,
			ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
		geom.pickBox(source, visFaceEdges, filter, region, isects);
	}
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
			IElemSource<Boolean> creases, Point3d rayBegin, Vector3d rayDirN, double maxDist,
			ITest<AABox> tester) {
		geom.pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}
	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
		geom.find(test, result);
	}
	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		geom.getAll(result);
	}
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		// Bases that are not manipulatable contribute no handles.
		if(!(geom instanceof IManipulatable)) {
			return;
		}
		((IManipulatable)geom).generateManipHandles(handle -> {
			handles.accept(createHandle(handle));
		});
	}
	protected IHandle createHandle(IHandle baseHandle) {
		return new Handle(this, baseHandle);
	}
	
	private static class Handle implements IHandle {
		/**
		 * Current proxy, replaced after every modify and at end so it always wraps the base
		 * handle's latest output.
		 */
		public AProxyGeom tg;
		public final IHandle baseHandle;
		public Handle(AProxyGeom tg, IHandle baseHandle) {
			this.tg = tg;
			this.baseHandle = baseHandle;
		}
		@Override
		public boolean equals(Object obj) {
			// Equality follows the wrapped base handle, so two wrappers around equal base handles
			// compare equal.
			return obj == this || 
				(obj instanceof Handle &&
				 ((Handle)obj).baseHandle.equals(baseHandle));
		}
		@Override
		public IGeomNode getGeom() {
			return baseHandle.getGeom();
		}
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return baseHandle.getPickFilter();
		}
		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return baseHandle.getConstraint(handleLoc);
		}
		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			baseHandle.begin(handleLoc, constraint);
		}
		@Override
		public Object modify(IsectInfo constraintInfo, Point3d newLoc)
				throws ManipException {
			Object modified = baseHandle.modify(constraintInfo, newLoc);
			// Each rewrap starts from the most recent proxy, not the one the handle was created
			// with.
			tg = replace(modified);
			return tg;
		}
		@Override
		public Object end() {
			//Ensure we return the current modification
			tg = replace(baseHandle.end());
			return tg;
		}
		/**
		 * Results that are not an IGeom leave the current proxy unchanged; IGeom results are
		 * wrapped by the current proxy's replace.
		 */
		private AProxyGeom replace(Object modified) {
			AProxyGeom result = tg;
			if(modified instanceof IGeom) {
				result = tg.replace((IGeom)modified);
			}
			return result;
		}
	}
}
