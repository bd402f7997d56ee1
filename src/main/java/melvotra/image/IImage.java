package melvotra.image;

import java.awt.image.BufferedImage;

/**
 * An image with the name of the file it was loaded from (or will be saved to).
 */
public interface IImage {
	/** File name (may be a full path) of this image. */
	String getFilename();

	/** Decoded pixels of the image, or null if the image data cannot be decoded. */
	BufferedImage getBufferedImage();

	default int getWidth() {
		BufferedImage img = getBufferedImage();
		return img == null ? 0 : img.getWidth();
	}
}
