package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import melvotra.io.IOUtil;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;

/**
 * An image held as its encoded (compressed) file data, decoded on demand.
 */
public class Image implements IImage, Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_filename;
	private final byte[] d_data;
	private transient BufferedImage t_decoded;

	public Image(String filename, byte[] encoded) {
		d_filename = filename;
		d_data = encoded;
	}

	@Override
	public String getFilename() {
		return d_filename;
	}

	/** Encoded file data of the image. */
	public byte[] getData() {
		return d_data;
	}

	@Override
	public synchronized BufferedImage getBufferedImage() {
		if (t_decoded == null) {
			try {
				t_decoded = ImageIO.read(new ByteArrayInputStream(d_data));
			} catch (IOException e) {
				return null;
			}
		}
		return t_decoded;
	}

	/** Encode the image as PNG. */
	public static byte[] compress(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(img, "png", out))
			throw new IOException("No PNG writer available");
		return out.toByteArray();
	}

	/** Allocate a direct buffer for image data, or null if the memory is not available. */
	public static ByteBuffer allocate(int size) {
		try {
			return ByteBuffer.allocateDirect(size);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Load an image from the given stream, named by the given file name, without checking that the
	 * file exists. Read errors are thrown unchecked.
	 */
	public static Image loadUnchecked(String filename, IStreamSrc src) {
		try {
			Pair<ByteBuffer, Boolean> data = IOUtil.loadData(src, 0, false, ByteOrder.BIG_ENDIAN);
			ByteBuffer buf = data.v1.duplicate();
			byte[] bytes = new byte[buf.remaining()];
			buf.get(bytes);
			return new Image(filename, bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
