package melvotra.scene3d.geom;

import melvotra.geometry.objs.node.IGeomNode;

/**
 * Geometry to display together with the display properties of its primitives.
 */
public class DisplayGeom {
	public final IGeomNode node;
	public final IPropsSrc props;

	public DisplayGeom(IGeomNode node, IPropsSrc props) {
		this.node = node;
		this.props = props;
	}
}
