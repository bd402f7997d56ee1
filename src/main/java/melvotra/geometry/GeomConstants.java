package melvotra.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** Shared geometry constants. They are mutable vecmath objects: never change them.
 */
public class GeomConstants
{
	public static final Matrix4d IDENTITY4d = new Matrix4d(
		1, 0, 0, 0,
		0, 1, 0, 0,
		0, 0, 1, 0,
		0, 0, 0, 1);

	public static final Vector3d VEC3D_ZERO = new Vector3d(0, 0, 0);
}
