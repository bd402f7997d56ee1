package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Camera with perspective projection from the eye point, by a vertical field of view.
 */
public class PerspectiveCamera extends Camera {
	private static final long serialVersionUID = 1L;

	private final double d_fovY;

	/** @param fovY vertical field of view, in radians */
	public PerspectiveCamera(double fovY) {
		d_fovY = fovY;
	}

	/** Distance in pixels from the eye to the image plane. */
	private double focalLength() {
		return d_height / 2.0 / Math.tan(d_fovY / 2);
	}

	@Override
	public Ray getRay(Point2d screen) {
		Vector3d[] f = getFrame();
		Vector3d dir = new Vector3d(f[2]);
		dir.scale(focalLength());
		dir.scaleAdd(screen.x - d_width / 2.0, f[0], dir);
		dir.scaleAdd(screen.y - d_height / 2.0, f[1], dir);
		dir.normalize();
		return new Ray(new Point3d(d_eye), dir);
	}

	@Override
	public Point3d project(Point3d world) {
		Vector3d[] f = getFrame();
		Vector3d d = new Vector3d();
		d.sub(world, d_eye);
		double depth = d.dot(f[2]);
		double s = focalLength() / depth;
		return new Point3d(d_width / 2.0 + d.dot(f[0]) * s, d_height / 2.0 + d.dot(f[1]) * s, depth);
	}

	@Override
	public double getPixelSize(Point3d at) {
		Vector3d d = new Vector3d();
		d.sub(at != null ? at : d_target, d_eye);
		return Math.abs(d.dot(getFrame()[2])) / focalLength();
	}

	@Override
	public void zoom(double factor) {
		Vector3d d = new Vector3d();
		d.sub(d_eye, d_target);
		d.scale(1 / factor);
		d_eye.add(d_target, d);
	}
}
