package melvotra.scene3d.navtools;

import melvotra.scene3d.picking.GeomType;

/** Which geometry a tool's cursor snaps to */
public enum SnapMode {
	/** no snapping to geometry */
	NONE,
	/** snap to any geometry */
	ANY;

	/** true if snapping must land on geometry that the tool's filter accepts (no mode requires it) */
	public final boolean requiresFilter = false;

	/** @return true if this mode snaps to geometry of the given type */
	public boolean acceptGeomType(GeomType type) {
		return this == ANY;
	}
}
