package melvotra.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Legacy class names by version and text files read in their encoding; native byte order streams and the
 * recent-files list. */
class LegacyIOTest {
	@Test
	void legacyClassNamesResolveByVersion() {
		LegacyDictionary dict = new LegacyDictionary(3);
		dict.addLegClass(4, "old.Wall", StringBuilder.class);
		dict.addLegClass(5, StringBuilder.class.getName(), String.class); // renamed again later
		dict.addLegClass(2, "old.Door", Integer.class); // older than the file: not applied
		assertEquals(String.class, dict.resolveClass("old.Wall"));
		assertEquals(String[].class, dict.resolveClass("[Lold.Wall;"));
		assertNull(dict.resolveClass("old.Door"));
		assertNull(new LegacyDictionary(5).resolveClass("old.Wall"));
	}

	@Test
	void textFilesAreReadInTheirEncoding(@TempDir Path dir) throws IOException {
		String text = "Zoë → 3 m²";
		for (TextFileEncoding enc : TextFileEncoding.values()) {
			Path file = dir.resolve(enc.name() + ".txt");
			try (OutputStream out = new FileOutputStream(file.toFile())) {
				enc.writeBOM(out);
				out.write(text.getBytes(Charset.forName(enc.name)));
			}
			try (FileInputStream in = new FileInputStream(file.toFile());
					BufferedReader reader = TextFileEncoding.buildEncodeSafeReader(in)) {
				assertEquals(text, reader.readLine(), enc.name);
			}
		}
		Path plain = Files.writeString(dir.resolve("plain.txt"), text);
		try (FileInputStream in = new FileInputStream(plain.toFile())) {
			assertTrue(TextFileEncoding.read(in).isEmpty());
			assertEquals(0, in.getChannel().position(), "no BOM: reading starts at the first byte");
		}
	}

	@Test
	void nativeOrderStreamsRoundTrip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutput out = IOUtil.constructNativeDataOutput(bytes);
		out.writeInt(0x01020304);
		out.writeDouble(2.5);
		out.writeUTF("ok");
		((OutputStream)out).flush();
		ByteBuffer buf = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.nativeOrder());
		assertEquals(0x01020304, buf.getInt());
		assertEquals(2.5, buf.getDouble());
		DataInput in = IOUtil.constructNativeDataInput(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(0x01020304, in.readInt());
		assertEquals(2.5, in.readDouble());
		assertEquals("ok", in.readUTF());
	}

	@Test
	void recentFilesAreStoredPerType() {
		FilenameManager fm = new FilenameManager();
		fm.addFileType("Model", null, "start.pth");
		Properties props = new Properties();
		fm.store(props);
		assertEquals("start.pth", props.getProperty("Model MRU Entry #0"));
		props.setProperty("Model MRU Entry #0", "b.pth");
		props.setProperty("Model MRU Entry #1", "a.pth");
		FilenameManager fm2 = new FilenameManager();
		fm2.addFileType("Model", null, "start.pth");
		fm2.load(props);
		Properties out = new Properties();
		fm2.store(out);
		assertEquals("b.pth", out.getProperty("Model MRU Entry #0"));
		assertEquals("a.pth", out.getProperty("Model MRU Entry #1"));
	}
}
