package melvotra.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.Pair;

/**
 * Handle that moves planar geometry along its plane's normal:
 * the geometry is offset by the drag's distance along the normal.
 * @param <T> the geometry type
 */
public abstract class APlaneHandle<T> implements IHandle {
	private T d_geom;
	private T t_origGeom; // temporary
	private Point3d t_begin;
	private Vector3d t_normal;

	protected APlaneHandle(T geom) {
		d_geom = geom;
	}

	/** @return the geometry as last modified */
	public T getManipGeom() {
		return d_geom;
	}

	/** @return the normal of the geometry's plane (need not be unit length) */
	protected abstract Vector3d getPlaneNormal(T geom);

	/** @return the geometry moved by offset along its unit plane normal */
	protected abstract T modify(T origGeom, double offset);

	/** Plane handles of the same kind stand for the same role on any geometry */
	@Override
	public boolean equals(Object obj) {
		return obj == this || (obj != null && obj.getClass() == getClass());
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getPickFilter() {
		return null;
	}

	/** The handle moves along the plane's normal through the grabbed location */
	@Override
	public ISnapConstraint getConstraint(Point3d handleLoc) {
		return new LineConstraint(new Point3d(handleLoc), getPlaneNormal(d_geom));
	}

	@Override
	public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		t_origGeom = d_geom;
		t_begin = new Point3d(handleLoc);
		t_normal = new Vector3d(getPlaneNormal(d_geom));
		if (t_normal.lengthSquared() > 0) t_normal.normalize();
	}

	@Override
	public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
		if (t_normal == null || t_normal.lengthSquared() == 0) throw new ManipException();
		Vector3d move = new Vector3d();
		move.sub(newLoc, t_begin);
		d_geom = modify(t_origGeom, move.dot(t_normal));
		return d_geom;
	}

	@Override
	public Object end() {
		t_origGeom = null;
		t_begin = null;
		t_normal = null;
		return d_geom;
	}
}
