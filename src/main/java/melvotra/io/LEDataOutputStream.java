package melvotra.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes primitive values little-endian (the {@link DataOutput} methods write big-endian). */
public class LEDataOutputStream extends FilterOutputStream implements DataOutput
{
	private final DataOutputStream d_out;

	public LEDataOutputStream(OutputStream out) {
		super(out);
		d_out = new DataOutputStream(out);
	}

	@Override public void write(int b) throws IOException { d_out.write(b); }
	@Override public void write(byte[] b, int off, int len) throws IOException { d_out.write(b, off, len); }
	@Override public void flush() throws IOException { d_out.flush(); }
	@Override public void writeBoolean(boolean v) throws IOException { d_out.writeBoolean(v); }
	@Override public void writeByte(int v) throws IOException { d_out.writeByte(v); }
	@Override public void writeShort(int v) throws IOException { d_out.writeShort(Short.reverseBytes((short)v)); }
	@Override public void writeChar(int v) throws IOException { d_out.writeChar(Character.reverseBytes((char)v)); }
	@Override public void writeInt(int v) throws IOException { d_out.writeInt(Integer.reverseBytes(v)); }
	@Override public void writeLong(long v) throws IOException { d_out.writeLong(Long.reverseBytes(v)); }
	@Override public void writeFloat(float v) throws IOException { writeInt(Float.floatToIntBits(v)); }
	@Override public void writeDouble(double v) throws IOException { writeLong(Double.doubleToLongBits(v)); }
	@Override public void writeBytes(String s) throws IOException { d_out.writeBytes(s); }

	@Override
	public void writeChars(String s) throws IOException {
		for (int m = 0; m < s.length(); m++)
			writeChar(s.charAt(m));
	}

	/** Modified UTF-8 with a little-endian length. */
	@Override
	public void writeUTF(String s) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		new DataOutputStream(buf).writeUTF(s);
		byte[] bytes = buf.toByteArray();
		writeShort(bytes.length - 2);
		d_out.write(bytes, 2, bytes.length - 2);
	}
}
