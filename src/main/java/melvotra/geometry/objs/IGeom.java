package melvotra.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.IntUnaryOperator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/**
 * Immutable geometry: a primitive or a collection of primitives.
 * Primitives are numbered 0..{@link #getNumPrims}(7)-1 in order; pick hits and element sources use these indices.
 */
public interface IGeom extends Serializable {

	/** @return the geometry with its points replaced by equal pooled ones (this if none changed) */
	IGeom optimize(IPointOptimizer pool);

	/** Adds the geometry's bounds to aabb. @return aabb */
	AABox getBoundingBox(AABox aabb);

	/** @return the transforms the geometry accepts */
	IDOF getDOF();

	/** @return the transforms after which the geometry keeps its type (e.g. stays axis aligned) */
	IDOF getRetainingDOF();

	/**
	 * @param options 1 to keep the geometry's type where the transform allows ({@link #getRetainingDOF})
	 * @return the transformed geometry (this for the identity)
	 */
	IGeom transform(TransformInfo ti, int options);

	/** @return true if the geometry encloses a volume with a closed 2-manifold surface */
	boolean isManifold();

	boolean canBeMadeManifold();

	/** @return the manifold geometry and the map from its primitive indices to ours, or null if not possible */
	Pair<IGeom, IntUnaryOperator> makeManifold();

	/** @return true if {@link #explode} splits the geometry into parts */
	boolean canExplode();

	/** Adds the geometry's parts to prims. @return prims */
	Collection<IGeom> explode(Collection<IGeom> prims);

	/** @param types or'd {@link IPrimitive} FACE, CURVE, POINT flags (7 for all) */
	int getNumPrims(int types);

	/** @return the primitive types (IPrimitive FACE, CURVE, POINT) of the primitives from offset on */
	Iterator<Byte> iteratePrimTypes(int offset);

	/** @param accurate false allows a quick answer that may miss degenerate geometry */
	boolean isEmpty(boolean accurate);

	/** @return true if the geometry, placed by parentXform, is a solid box aligned with the axes */
	boolean isAxisAlignedBlock(TransformInfo parentXform);

	/** @return true if the geometry is (or holds) open surface, wire or point geometry rather than only solids */
	boolean isShell();

	/** @return true if a node transform should rather be applied to the geometry itself */
	default boolean getBakeTransform() {
		return false;
	}

	/**
	 * Collects the primitives that the region holds or touches.
	 * @param visFaceEdges per-primitive flags of which face edges are visible
	 */
	void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking;

	/**
	 * Collects the points where a ray hits or passes near the geometry.
	 * @param creases per-primitive crease flags
	 * @param rayDirN unit direction of the ray
	 * @param tester tells which bounds the ray may hit
	 */
	void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester);

	/** Passes the primitives whose bounds pass the test to result */
	void find(ITest<AABox> test, IResult<? super FoundPrimitive> result);

	/** Passes every primitive to result */
	void getAll(IResult<? super IPrimitive> result);
}
