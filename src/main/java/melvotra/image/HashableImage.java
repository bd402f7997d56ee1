package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps an image so that it compares and hashes by its pixels, so that materials
 * referencing equal images loaded separately compare equal.
 */
public class HashableImage implements IImage, Serializable {
	private static final long serialVersionUID = 1L;

	private final IImage d_image;
	private transient int[] t_pixels;

	public HashableImage(IImage image) {
		d_image = image;
	}

	@Override
	public String getFilename() {
		return d_image.getFilename();
	}

	@Override
	public BufferedImage getBufferedImage() {
		return d_image.getBufferedImage();
	}

	private int[] getPixels() {
		if (t_pixels == null) {
			BufferedImage img = getBufferedImage();
			t_pixels = img == null ? new int[0]
					: img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		}
		return t_pixels;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof HashableImage))
			return false;
		HashableImage other = (HashableImage) obj;
		return getWidth() == other.getWidth() && Arrays.equals(getPixels(), other.getPixels());
	}

	@Override
	public int hashCode() {
		return 31 * getWidth() + Arrays.hashCode(getPixels());
	}
}
