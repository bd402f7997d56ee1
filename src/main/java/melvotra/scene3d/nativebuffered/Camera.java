package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;

/**
 * Camera looking from an eye point at a target point (from 10 units up the z axis down to the origin, y up,
 * until zoomed or moved), projecting onto a viewport of pixels.
 * View-screen coordinates are pixels with the origin at the bottom left of the viewport, y up.
 */
public abstract class Camera extends Object3D {
	private static final long serialVersionUID = 1L;

	/** A ray from an origin along a unit direction. */
	public record Ray(Point3d origin, Vector3d dir) { }

	protected final Point3d d_eye = new Point3d(0, 0, 10);
	protected final Point3d d_target = new Point3d();
	protected final Vector3d d_up = new Vector3d(0, 1, 0);
	protected int d_width = 1, d_height = 1;

	@Override
	@SuppressWarnings("rawtypes")
	public Class resolveNativeClass() {
		return Camera.class;
	}

	public void setViewport(int width, int height) {
		d_width = Math.max(1, width);
		d_height = Math.max(1, height);
	}

	public Point3d getTarget() { return new Point3d(d_target); }

	/** Direction the camera looks in, from the eye to the target. */
	public Vector3d getViewVector() {
		Vector3d v = new Vector3d();
		v.sub(d_target, d_eye);
		return v;
	}

	/** Plane through the target, facing the camera. */
	public Plane3d getViewPlane() {
		Vector3d n = getViewVector();
		n.normalize();
		n.negate();
		return new Plane3d(n, d_target);
	}

	/** Unit vectors of the camera frame: right, up and forward. */
	protected Vector3d[] getFrame() {
		Vector3d fwd = getViewVector();
		fwd.normalize();
		Vector3d right = new Vector3d();
		right.cross(fwd, d_up);
		right.normalize();
		Vector3d up = new Vector3d();
		up.cross(right, fwd);
		return new Vector3d[] {right, up, fwd};
	}

	/** Move eye and target by the given offset. */
	public void translate(Vector3d offset) {
		d_eye.add(offset);
		d_target.add(offset);
	}

	/** Ray from the camera through the given view-screen point. */
	public abstract Ray getRay(Point2d screen);

	/** View-screen location (x, y) of a world point, with its depth along the view direction as z. */
	public abstract Point3d project(Point3d world);

	/** World length of one pixel at the given world point. */
	public abstract double getPixelSize(Point3d at);

	/** Magnify the view by the given factor (greater than 1 zooms in). */
	public abstract void zoom(double factor);
}
