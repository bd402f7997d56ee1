package melvotra.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies files.
 */
public class CopyFile
{
	/**
	 * Copies src to dest, replacing dest if it exists; the copy keeps the source's modification time.
	 *
	 * @param src file to copy
	 * @param dest file to write
	 * @throws IOException if src can't be read or dest can't be written
	 */
	public static void copy(File src, File dest) throws IOException {
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}
}
