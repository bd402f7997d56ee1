package melvotra.scene3d.geom;

/**
 * A material that can be applied to displayed geometry.
 */
public interface IMaterial {
	IMatAttrs getAttrs();
}
