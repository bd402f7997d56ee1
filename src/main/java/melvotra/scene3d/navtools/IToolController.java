package melvotra.scene3d.navtools;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.GeomPicker;

/**
 * The model view a tool works in: its view, the picker of its geometry, its working plane and units.
 */
public interface IToolController {
	View getView();

	/** Picker of the view's geometry, for snapping. */
	GeomPicker getPicker();

	/** Plane in which points are placed when nothing else decides where. */
	Plane3d getWorkingPlane();

	/** Length units, the first being the unit of model coordinates. */
	Unit[] getLengthUnits();
}
