package melvotra.cad.out;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.io.FilenameManager;

/**
 * Writes the files that accompany saved geometry.
 */
public class TeciGeomWriter {

	/**
	 * Write an image into the directory under the given file name (without its path). If a different file of
	 * that name already exists, a numbered name is used instead; an identical file is reused.
	 * @return the name (without path) of the file holding the image
	 */
	public static String writeImage(File dir, String filename, IImage img) {
		try {
			byte[] data = img instanceof Image ? ((Image) img).getData() : Image.compress(img.getBufferedImage());
			String name = new File(filename).getName();
			String[] parts = FilenameManager.splitFilename(name);
			for (int n = 1; ; ++n) {
				File f = new File(dir, name);
				if (!f.exists()) {
					Files.write(f.toPath(), data);
					return name;
				}
				if (Arrays.equals(Files.readAllBytes(f.toPath()), data))
					return name;
				name = parts[0] + "_" + n + (parts[1].isEmpty() ? "" : "." + parts[1]);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
