package melvotra.scene3d.text;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.scene3d.TextWriter;
import melvotra.util.Pair;

/** Dimension labels are laid out as render strings with their font, and written for the renderer. */
class TextTest {

	private static String readChars(ObjectInputStream in) throws Exception {
		char[] cs = new char[in.readInt()];
		for (int i = 0; i < cs.length; ++i)
			cs[i] = in.readChar();
		return new String(cs);
	}

	@Test
	void dimensionLabelsAreLaidOutAndWritten() throws Exception {
		IDimensionLabelSrc dims = () -> List.of(new Pair<>(new Point3d(1, 2, 3), 0.25));
		IDisplayableTextSrc src = dims.getLabelTextSrc(SI.MILLIMETER, Color.BLUE);
		List<RenderString> strings = src.getStrings(null);
		assertEquals(1, strings.size());
		RenderString label = strings.get(0);
		assertEquals("250 mm", label.text, "integer digits are kept");
		Vector3d at = new Vector3d();
		label.transform.get(at);
		assertEquals(new Vector3d(1, 2, 3), at);
		assertEquals(RenderString.Offset.MAX, label.parentOffset, "default offset from the parent");
		TextAttrs attrs = src.getAttrs();
		assertEquals(16f, attrs.font.size);
		assertEquals(RenderFont.Mode.MODE_2D, attrs.font.mode);
		assertFalse(attrs.depthTest);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			TextWriter.write(out, strings, attrs);
			TextWriter.write(out, EmptyTextSrc.INSTANCE.getStrings(null), EmptyTextSrc.INSTANCE.getAttrs());
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(1, in.readInt());
			assertEquals(label.text, readChars(in));
			for (int i = 0; i < 4 + 3 + 16; ++i)
				in.readFloat(); // colour, anchor, transform
			assertEquals(RenderString.Justification.LEFT.ordinal(), in.readInt());
			assertTrue(in.readBoolean());
			for (int i = 0; i < 4; ++i)
				assertEquals(8, in.readInt()); // padding
			assertNull(in.readObject());
			in.readInt();
			assertEquals(attrs.font.faceName, readChars(in));
			assertEquals(16f, in.readFloat());
			assertEquals(0, in.readInt());
			assertFalse(in.readBoolean());
			assertEquals(0, in.readInt(), "no strings: no attributes follow");
		}
	}
}
