package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.Objects;

import melvotra.image.IImage;

/**
 * Describes the texture of a material channel: an image and the texture coordinate set (UV set) it
 * is mapped with, repeating outside the unit square.
 */
public class Texture implements Serializable {
	private static final long serialVersionUID = 1L;

	public final IImage image;
	public final String uvSet;

	private Texture(IImage image, String uvSet) {
		this.image = image;
		this.uvSet = uvSet;
	}

	/** Texture repeating the image over the given UV set. */
	public static Texture repeated(IImage image, String uvSet) {
		return new Texture(image, uvSet);
	}

	/** Copy of this texture showing another image. */
	public Texture apply(IImage newImage) {
		return new Texture(newImage, uvSet);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof Texture))
			return false;
		Texture t = (Texture) obj;
		return Objects.equals(image, t.image) && Objects.equals(uvSet, t.uvSet);
	}

	@Override
	public int hashCode() {
		return Objects.hash(image, uvSet);
	}
}
