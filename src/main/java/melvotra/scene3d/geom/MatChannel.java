package melvotra.scene3d.geom;

/**
 * Each bit corresponding to a texture or color data access.
 */
public enum MatChannel {
	AMBIENT(0),
	DIFFUSE(1),
	NORMAL(5),
	SPECULAR(3),
	EMISSIVE(2),
	OPACITY(4),
	REFLECTION(6),
	BUMP(7),
	SHININESS(8),
	METALLIC(10),
	ROUGHNESS(9),
	AMBIENT_OCCLUSION(11),
	GLOSSINESS(12),
	PARALLAX(13),
	OVERLAY(14);
	
	public final int nativeId;
	
	/**
	 * The argument is a bit position, not the declaration order. For example, NORMAL is 1 << 5 =
	 * 32.
	 */
	private MatChannel(int shift) {
		nativeId = 1 << shift;
	}
}
