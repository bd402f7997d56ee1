package melvotra.geometry.objs;

import melvotra.geometry.Plane3d;

/** A face lying in a plane */
public interface IPlanarFace extends IFace {
	/**
	 * @param ccw true for the normal by the right hand rule of the boundary's winding order
	 * @return the face's plane, or null if the face is degenerate
	 */
	Plane3d getPlaneIfValid(boolean ccw);

	/** @return the face's plane; a degenerate face gives a plane with a zero normal */
	default Plane3d getPlane(boolean ccw) {
		Plane3d plane = getPlaneIfValid(ccw);
		return plane != null ? plane : new Plane3d(0, 0, 0, 0);
	}

	/** @param edgeTol greatest distance of the polygon's edges from the face's boundary */
	IPolygon toPoly(double edgeTol);
}
