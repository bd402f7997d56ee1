package melvotra.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import melvotra.io.TeciLogging;

/**
 * Loads images from files, sharing the loaded images through a cache.
 */
public class ImageManager {
	private static final Logger LOGGER = Logger.getLogger(ImageManager.class.getName());

	/** Option: return null if the file does not exist or cannot be decoded. */
	public static final int OPT_MUST_EXIST = 1;
	/** Option: share the loaded image with other callers through the cache. */
	public static final int OPT_CACHE = 2;

	private static final Map<String, SoftReference<IImage>> s_cache = new HashMap<>();

	/**
	 * Get the image of the given file.
	 * @param path file path
	 * @param options OPT_* bits
	 * @param maxDim largest width or height; larger images are scaled down. 0 for no limit.
	 * @return the image, or null if it cannot be loaded
	 */
	public static synchronized IImage getImage(String path, int options, int maxDim) {
		String key = new File(path).getAbsolutePath() + "|" + maxDim;
		if ((options & OPT_CACHE) != 0) {
			SoftReference<IImage> ref = s_cache.get(key);
			IImage img = ref != null ? ref.get() : null;
			if (img != null)
				return img;
		}
		IImage img = load(path, options, maxDim);
		if (img != null && (options & OPT_CACHE) != 0)
			s_cache.put(key, new SoftReference<>(img));
		return img;
	}

	private static IImage load(String path, int options, int maxDim) {
		File file = new File(path);
		try {
			Image img = new Image(path, Files.readAllBytes(file.toPath()));
			BufferedImage bi = img.getBufferedImage();
			if (bi == null)
				return (options & OPT_MUST_EXIST) != 0 ? null : img;
			if (maxDim > 0 && Math.max(bi.getWidth(), bi.getHeight()) > maxDim) {
				double scale = (double) maxDim / Math.max(bi.getWidth(), bi.getHeight());
				int w = Math.max(1, (int) Math.round(bi.getWidth() * scale));
				int h = Math.max(1, (int) Math.round(bi.getHeight() * scale));
				BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = scaled.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(bi, 0, 0, w, h, null);
				g.dispose();
				return new Image(path, Image.compress(scaled));
			}
			return img;
		} catch (IOException e) {
			if ((options & OPT_MUST_EXIST) == 0)
				TeciLogging.log(LOGGER, e);
			return null;
		}
	}
}
