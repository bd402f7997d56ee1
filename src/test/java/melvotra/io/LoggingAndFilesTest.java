package melvotra.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TeciLogging's split of records between the standard streams; IOUtil copies
 * and FilenameManager's paths and file names (streams and the recent-files list: LegacyIOTest). */
class LoggingAndFilesTest {
	@Test
	void loggingMainSplitsRecordsByLevel() {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(outBytes, true));
			System.setErr(new PrintStream(errBytes, true));
			TeciLogging.main(new String[0]);
		}
		finally {
			System.setOut(out);
			System.setErr(err);
			TeciLogging.init();
		}
		String o = outBytes.toString(), e = errBytes.toString();
		for(String below : new String[] {"fine", "config", "info"}) {
			assertTrue(o.contains(below), below + " on standard output");
			assertFalse(e.contains(below), below + " not on standard error");
		}
		for(String above : new String[] {"warning", "severe"}) {
			assertTrue(e.contains(above), above + " on standard error");
			assertFalse(o.contains(above), above + " not on standard output");
		}
		assertFalse((o + e).contains("finer"), "below the lowest level: dropped");
		assertEquals(2, o.split("config").length - 1, "one line per logger");
	}

	@Test
	void copiesBuffersThroughStreams(@TempDir Path dir) throws Exception {
		ByteBuffer src = ByteBuffer.allocateDirect(20000).order(ByteOrder.LITTLE_ENDIAN);
		for(int i = 0; i < 5000; i++) src.putInt(i);
		src.flip();
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		IOUtil.write(copy, src);
		ByteBuffer back = IOUtil.readByteBuffer(new ByteArrayInputStream(copy.toByteArray()), -1, false, ByteOrder.LITTLE_ENDIAN);
		assertEquals(20000, back.remaining());
		assertEquals(4999, back.getInt(4 * 4999));
		ByteArrayOutputStream part = new ByteArrayOutputStream(); // a heap buffer's remaining bytes only
		IOUtil.write(part, ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5}, 1, 3));
		assertArrayEquals(new byte[] {2, 3, 4}, part.toByteArray());
		ByteBuffer head = IOUtil.readByteBuffer(new ByteArrayInputStream(copy.toByteArray()), 8, true, ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, head.getInt(4), "a direct buffer smaller than the stream takes its first bytes");

		Files.createDirectories(dir.resolve("LIB"));
		Files.createDirectories(dir.resolve("third-party"));
		assertTrue(IOUtil.testFolderContainsAll(dir.toFile(), "lib", "third-party"));
		assertFalse(IOUtil.testFolderContainsAll(dir.toFile(), "lib", "bin"));
	}

	@Test
	void relativePathsAndAvailableNames(@TempDir Path dir) throws Exception {
		File model = dir.resolve("models/house.mdl").toFile();
		File tex = dir.resolve("textures/wood.png").toFile();
		assertEquals(Path.of("..", "textures", "wood.png").toString(), FilenameManager.getRelativeFilename(model, tex, true));
		assertEquals(tex.getCanonicalFile(), FilenameManager.resolveFile(model, "../textures/wood.png", true).getCanonicalFile());
		assertEquals("house.png", FilenameManager.changeExtension("house.mdl", "png"));

		Files.writeString(dir.resolve("plan.txt"), "");
		Files.writeString(dir.resolve("plan_1.txt"), "");
		assertEquals("plan_2.txt", FilenameManager.getAvailableFilename(dir, "plan.txt", "untitled"));
		assertEquals("free.txt", FilenameManager.getAvailableFilename(dir, "free.txt", "untitled"));
		assertEquals("a_b_c", FilenameManager.formatFilename("a/b:c"));
	}
}
