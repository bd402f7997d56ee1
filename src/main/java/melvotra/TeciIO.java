package melvotra;

import java.awt.Color;

import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatAttrs;

/**
 * Conversions of data saved by older versions.
 */
public class TeciIO {

	/**
	 * Materials saved before version 1.6 kept their transparency in the alpha of the diffuse color;
	 * it now lives in the opacity channel, with an opaque diffuse color.
	 */
	public static MatAttrs resolvePre16MatAttrs(MatAttrs attrs) {
		Color diffuse = attrs.get(IMatAttrs.DIFFUSE_COLOR);
		if (diffuse == null || diffuse.getAlpha() == 255 || attrs.isDefined(IMatAttrs.OPACITY_COLOR))
			return attrs;
		return attrs.applyColorToDiffuseAndOpacity(diffuse);
	}
}
