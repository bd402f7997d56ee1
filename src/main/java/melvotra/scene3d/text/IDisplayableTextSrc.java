/*
 * Contract for anything that yields drawable strings plus their shared attributes.
 */
package melvotra.scene3d.text;

import java.util.List;

import melvotra.scene3d.geom.IDisplayProps;

public interface IDisplayableTextSrc {
    List<RenderString> getStrings(IDisplayProps displayProps);

    TextAttrs getAttrs();
}
