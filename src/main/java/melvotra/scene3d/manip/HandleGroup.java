package melvotra.scene3d.manip;

import java.awt.Color;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;

/**
 * A group of manipulation handles displayed together, some of them selected (highlighted).
 */
public class HandleGroup implements IDisplayableGeomSrc {
    private static final IPrimProps HANDLE_PROPS = new IPrimProps.GenericProps(Color.BLUE, null, 2.0, IPrimProps.DEF_STIPPLE, 8.0, 1);
    private static final IPrimProps SELECTED_PROPS = new IPrimProps.GenericProps(Color.ORANGE, null, 3.0, IPrimProps.DEF_STIPPLE, 11.0, 1);

    public final List<IHandle> handles;
    private final BitSet d_selected = new BitSet();

    public HandleGroup(List<IHandle> handles) {
        this.handles = new ArrayList<>(handles);
    }

    public void setSelected(int ix, boolean selected) {
        d_selected.set(ix, selected);
    }

    public boolean isSelected(int ix) {
        return d_selected.get(ix);
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        List<IGeom> geoms = new ArrayList<>(handles.size());
        PropsBuilder pb = new PropsBuilder();
        for (int m = 0; m < handles.size(); ++m) {
            IGeomNode node = handles.get(m).getGeom().flatten(IGeomNode.OPT_FLATTEN_GEOM_GROUPS);
            geoms.add(node.getLocalGeom().transform(node.getLocalTransform().getInfo(), 0));
            for (int n = node.getNumPrims(7); n > 0; --n)
                pb.add(isSelected(m) ? SELECTED_PROPS : HANDLE_PROPS);
        }
        return new DisplayGeom(GeomNodeUtil.newNode(new GeomGroup(geoms)), pb.finalizeProps());
    }
}
