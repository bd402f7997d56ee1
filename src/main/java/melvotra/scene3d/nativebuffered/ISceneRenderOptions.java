/*
 * Declares a scene's rendering options as typed properties with integer keys and defaults, and
 * exposes the native property object that carries them.
 */
package melvotra.scene3d.nativebuffered;

import java.util.List;

import melvotra.util.IObservable;
import melvotra.util.IPropertySet;

public interface ISceneRenderOptions extends IPropertySet, Cloneable, IObservable {
	
	public static enum LightModel {
		DISABLED, LOCAL_CAMERA, INFINITE_CAMERA
	}

	public static final Prop<LightModel> LIGHTMODEL = new Prop<>(0, LightModel.LOCAL_CAMERA);
	public static final Prop<Boolean> DRAW_OUTLINES = new Prop<>(2, false);
	public static final Prop<Boolean> DRAW_WIREFRAME = new Prop<>(3, false);
	public static final Prop<Boolean> DRAW_TEXTURES = new Prop<>(4, true);
	public static final Prop<Boolean> DRAW_MATERIALS = new Prop<>(5, true);
	public static final Prop<Boolean> DEPTHTEST_ENABLED = new Prop<>(6, true);
	public static final Prop<Boolean> DRAW_SELECTED_FACES_OUTLINE = new Prop<>(7, true);
	public static final Prop<Boolean> AUTO_CLIP = new Prop<>(8, true);

	/**
	 * These array defaults are single instances held by the Prop constants.
	 */
	public static final Prop<float[]> SOLID_POLYGON_OFFSET = new Prop<>(9, new float[] {1f, 1f});
	public static final Prop<float[]> OUTLINE_POLYGON_OFFSET = new Prop<>(10, new float[] {0f, 0f});

	public static final Prop<Float> OPACITY_FACTOR = new Prop<>(133734975, 1f);
	public static final Prop<Boolean> ENABLE_OVERLAY_LIGHTING = new Prop<>(161124211, false);

	/**
	 * Interface fields initialize in textual order, so this list is built after every Prop above
	 * it. A Prop declared below this line would be initialized later than the list.
	 */
	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ISceneRenderOptions.class);
	public SceneRenderOptions getNativeProps();

}
