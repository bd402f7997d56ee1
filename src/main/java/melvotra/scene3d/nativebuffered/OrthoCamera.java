package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Camera with parallel projection; the viewport spans a fixed world height.
 */
public class OrthoCamera extends Camera {
	private static final long serialVersionUID = 1L;

	private double d_viewHeight;

	public OrthoCamera(double viewHeight) {
		d_viewHeight = viewHeight;
	}

	@Override
	public Ray getRay(Point2d screen) {
		Vector3d[] f = getFrame();
		double ps = getPixelSize(null);
		Point3d origin = new Point3d(d_eye);
		origin.scaleAdd((screen.x - d_width / 2.0) * ps, f[0], origin);
		origin.scaleAdd((screen.y - d_height / 2.0) * ps, f[1], origin);
		return new Ray(origin, f[2]);
	}

	@Override
	public Point3d project(Point3d world) {
		Vector3d[] f = getFrame();
		Vector3d d = new Vector3d();
		d.sub(world, d_eye);
		double ps = getPixelSize(null);
		return new Point3d(d_width / 2.0 + d.dot(f[0]) / ps, d_height / 2.0 + d.dot(f[1]) / ps, d.dot(f[2]));
	}

	@Override
	public double getPixelSize(Point3d at) {
		return d_viewHeight / d_height;
	}

	@Override
	public void zoom(double factor) {
		d_viewHeight /= factor;
	}
}
