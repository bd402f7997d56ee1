package melvotra.scene3d.nativebuffered;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A camera viewing the scene on a render surface. Window-screen coordinates are those of the
 * AWT component (origin top left); view-screen coordinates are surface pixels (origin bottom left).
 */
public class View {
	private final IRenderSurface d_surface;
	private final Camera d_camera;

	public View(IRenderSurface surface, Camera camera) {
		d_surface = surface;
		d_camera = camera;
	}

	public IRenderSurface getSurface() {
		return d_surface;
	}

	/** The camera, with its viewport matching the surface size. */
	public Camera getCamera() {
		d_camera.setViewport(d_surface.getWidth(), d_surface.getHeight());
		return d_camera;
	}

	public Point2d windowScreenToViewScreen(Point p) {
		Point2D sp = d_surface.getUiScaleTransform().transform(new Point2D.Double(p.x, p.y), null);
		return new Point2d(sp.getX(), d_surface.getHeight() - sp.getY());
	}

	public Point2d viewScreenToWindowScreen(Point2d p) {
		try {
			AffineTransform inv = d_surface.getUiScaleTransform().createInverse();
			Point2D wp = inv.transform(new Point2D.Double(p.x, d_surface.getHeight() - p.y), null);
			return new Point2d(wp.getX(), wp.getY());
		} catch (NoninvertibleTransformException e) {
			throw new IllegalStateException(e);
		}
	}

	public void zoom(double factor) {
		getCamera().zoom(factor);
	}

	/** Zoom, keeping the scene point under the given view-screen point in place. */
	public void zoomAboutPoint(double factor, Point2d screen) {
		Camera cam = getCamera();
		Point3d before = pointOnViewPlane(cam, screen);
		cam.zoom(factor);
		Point3d after = pointOnViewPlane(cam, screen);
		Vector3d offset = new Vector3d();
		offset.sub(before, after);
		cam.translate(offset);
	}

	private static Point3d pointOnViewPlane(Camera cam, Point2d screen) {
		Camera.Ray ray = cam.getRay(screen);
		Vector3d fwd = cam.getViewVector();
		Vector3d toTarget = new Vector3d();
		toTarget.sub(cam.getTarget(), ray.origin());
		double t = toTarget.dot(fwd) / ray.dir().dot(fwd);
		Point3d p = new Point3d(ray.origin());
		p.scaleAdd(t, ray.dir(), p);
		return p;
	}

	/** World length spanned by the given number of pixels at the given point. */
	public double screenToWorld(double pixels, Point3d at) {
		return pixels * getCamera().getPixelSize(at);
	}
}
