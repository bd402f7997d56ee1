package melvotra.scene3d.navtools;

import java.util.EnumSet;
import java.util.Set;

import melvotra.scene3d.picking.GeomType;

/** Which geometry a tool's cursor snaps to */
public enum SnapMode {
	/** no snapping to geometry */
	NONE(false),
	/** snap to any geometry */
	ANY(false, GeomType.values()),
	/** snap to points and the ends of edges */
	VERTEX(false, GeomType.VERTEX, GeomType.EDGE_VERTEX),
	/** snap to edges, their ends and points */
	EDGE(false, GeomType.VERTEX, GeomType.EDGE_VERTEX, GeomType.EDGE),
	/** snap only to what the tool's own filter accepts: without a hit the cursor does not move freely */
	FILTERED(true, GeomType.values());

	/** true if snapping must land on geometry that the tool's filter accepts */
	public final boolean requiresFilter;
	private final Set<GeomType> d_types;

	private SnapMode(boolean requiresFilter, GeomType... types) {
		this.requiresFilter = requiresFilter;
		d_types = types.length == 0 ? EnumSet.noneOf(GeomType.class) : EnumSet.of(types[0], types);
	}

	/** @return true if this mode snaps to geometry of the given type */
	public boolean acceptGeomType(GeomType type) {
		return d_types.contains(type);
	}
}
