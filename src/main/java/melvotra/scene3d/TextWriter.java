/*
 * Writes a list of positioned text strings and their shared text attributes as a binary stream.
 * Writing goes through DataOutput primitives, plus one serialized object per string for its
 * parent. A reader must read fields back in the same order, and doubles are stored as 32-bit
 * floats. Enum values are stored by ordinal, so reordering those enums changes what stored data
 * means.
 */
package melvotra.scene3d;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;

import melvotra.scene3d.text.RenderFont;
import melvotra.scene3d.text.RenderString;
import melvotra.scene3d.text.TextAttrs;

public class TextWriter {

	public static void write(ObjectOutput writer, List<RenderString> strings, TextAttrs attrs) throws IOException {
		TextWriter.writeList(writer, TextWriter::writeRenderString, strings);
		// The attributes are written only when at least one string exists, so a reader sees a zero
		// count and then nothing more for an empty list.
		if (!strings.isEmpty()) {
			TextWriter.writeTextAttrs(writer, attrs);
		}
	}

	private interface ThrowableBiConsumer<T,U> {
		void accept(T t, U u) throws IOException;
	}

	private static <T> void writeList(ObjectOutput writer, ThrowableBiConsumer<ObjectOutput,T> vwriter, List<T> values) throws IOException {
		// Count prefix, so a reader knows how many elements follow.
		writer.writeInt(values.size());
		for (T v : values) {
			vwriter.accept(writer, v);
		}
	}

	private static void writeRenderString(ObjectOutput writer, RenderString string) throws IOException {
		// The length is a char count and writeChars writes two bytes per char, so a reader reads
		// that many chars.
		writer.writeInt(string.text.length());
		writer.writeChars(string.text);
		TextWriter.writeColor(writer, string.color);
		TextWriter.writeTuple3d(writer, string.anchor);
		TextWriter.writeMatrix4d(writer, string.transform);
		writer.writeInt(string.justification.ordinal());
		// A boolean marks whether padding is present, since a null rect has no fields to write.
		if (string.padding == null) {
			writer.writeBoolean(false);
		} else {
			writer.writeBoolean(true);
			TextWriter.writeRect2i(writer, string.padding);
		}
		// Unlike the other fields, the parent goes through Java object serialization, which needs
		// the full ObjectOutput rather than DataOutput.
		writer.writeObject(string.parent);
		writer.writeInt(string.parentOffset.ordinal());
	}

	private static void writeTextAttrs(DataOutput writer, TextAttrs attrs) throws IOException {
		TextWriter.writeRenderFont(writer, attrs.font);
		writer.writeBoolean(attrs.depthTest);
	}

	private static void writeRenderFont(DataOutput writer, RenderFont font) throws IOException {
		// Same length-then-chars layout as the string text.
		writer.writeInt(font.faceName.length());
		writer.writeChars(font.faceName);
		writer.writeFloat(font.size);
		writer.writeInt(font.mode.ordinal());
	}

	/**
	 * Writes 16 floats in row-major order, row i and then column j, narrowed from double.
	 */
	private static void writeMatrix4d(DataOutput writer, Matrix4d m) throws IOException {
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < 4; ++j) {
				writer.writeFloat((float)m.getElement(i, j));
			}
		}
	}

	private static void writeTuple3d(DataOutput writer, Tuple3d t) throws IOException {
		writer.writeFloat((float)t.x);
		writer.writeFloat((float)t.y);
		writer.writeFloat((float)t.z);
	}

	private static void writeColor(DataOutput writer, Color color) throws IOException {
		// getComponents fills the array with normalized 0..1 values.
		float[] comps = new float[4];
		color.getComponents(comps);
		
		// Recall that Color.getComponents returns an array of size exactly 4, with RGBA order.
		writer.writeFloat(comps[0]);
		writer.writeFloat(comps[1]);
		writer.writeFloat(comps[2]);
		writer.writeFloat(comps[3]);
	}

	/**
	 * Four ints in array order; the array needs at least four elements.
	 */
	private static void writeRect2i(DataOutput writer, int[] rect) throws IOException {
		writer.writeInt(rect[0]);
		writer.writeInt(rect[1]);
		writer.writeInt(rect[2]);
		writer.writeInt(rect[3]);
	}
}
