package melvotra.geometry.objs;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.picking.GeomType;

/** Receives the hits of a ray pick */
public interface IIsectCollector {
	/**
	 * A hit on an edge or vertex.
	 * @param primIx index of the hit primitive, -1 if none
	 */
	void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements);

	/**
	 * A hit on a face.
	 * @param getPrim gives the hit face
	 * @param getNormal gives the face normal at the hit
	 */
	void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements);

	/** A hit on unbounded geometry */
	void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim);

	/** @throws CancellationException if the pick was cancelled */
	void validate() throws CancellationException;
}
