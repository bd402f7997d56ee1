package melvotra.scene3d.nativebuffered;

import static melvotra.scene3d.nativebuffered.ISceneRenderOptions.*;

/**
 * The render options of a scene as the native renderer takes them: one field per
 * {@link ISceneRenderOptions} property, starting at the property's default.
 */
public class SceneRenderOptions {

	public LightModel lightModel = LIGHTMODEL.defVal;
	public boolean drawOutlines = DRAW_OUTLINES.defVal;
	public boolean drawWireframe = DRAW_WIREFRAME.defVal;
	public boolean drawTextures = DRAW_TEXTURES.defVal;
	public boolean drawMaterials = DRAW_MATERIALS.defVal;
	public boolean depthTestEnabled = DEPTHTEST_ENABLED.defVal;
	public boolean drawSelectedFacesOutline = DRAW_SELECTED_FACES_OUTLINE.defVal;
	public boolean autoClip = AUTO_CLIP.defVal;
	/** factor and units */
	public float[] solidPolygonOffset = SOLID_POLYGON_OFFSET.defVal.clone();
	/** factor and units */
	public float[] outlinePolygonOffset = OUTLINE_POLYGON_OFFSET.defVal.clone();
	public float opacityFactor = OPACITY_FACTOR.defVal;
	public boolean enableOverlayLighting = ENABLE_OVERLAY_LIGHTING.defVal;

}
