package melvotra.geometry.manip;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.Pair;

/**
 * An interactive handle that edits a piece of geometry.
 * A drag runs {@link #getConstraint}, {@link #begin}, any number of {@link #modify}, then {@link #end}.
 * Handles regenerated from edited geometry are {@link #equals} to the ones they replace.
 */
public interface IHandle {
	/** @return the geometry drawn (and picked) for the handle */
	IGeomNode getGeom();

	/** @return the snapping to use while dragging, or null for the default */
	Pair<SnapMode, IIsectFilter> getPickFilter();

	/** @return the constraint the dragged location must keep to, or null for none */
	ISnapConstraint getConstraint(Point3d handleLoc);

	/** Starts a drag from the given location */
	void begin(Point3d handleLoc, ISnapConstraint constraint);

	/**
	 * Moves the handle.
	 * @param constraintInfo the constraint hit giving newLoc, or null
	 * @return the edited geometry
	 * @throws ManipException if the geometry can't follow the handle there
	 */
	Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException;

	/** Ends the drag. @return the final geometry */
	Object end();

	/**
	 * Removes what the handle stands for (e.g. a vertex) from the geometry being edited.
	 * @return true if the geometry changed
	 */
	default boolean remove() {
		return false;
	}
}
