package melvotra.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads primitive values stored little-endian (the {@link DataInput} methods read big-endian). */
public class LEDataInputStream extends FilterInputStream implements DataInput
{
	private final DataInputStream d_in;

	public LEDataInputStream(InputStream in) {
		super(in);
		d_in = new DataInputStream(in);
	}

	@Override public void readFully(byte[] b) throws IOException { d_in.readFully(b); }
	@Override public void readFully(byte[] b, int off, int len) throws IOException { d_in.readFully(b, off, len); }
	@Override public int skipBytes(int n) throws IOException { return d_in.skipBytes(n); }
	@Override public boolean readBoolean() throws IOException { return d_in.readBoolean(); }
	@Override public byte readByte() throws IOException { return d_in.readByte(); }
	@Override public int readUnsignedByte() throws IOException { return d_in.readUnsignedByte(); }
	@Override public short readShort() throws IOException { return Short.reverseBytes(d_in.readShort()); }
	@Override public int readUnsignedShort() throws IOException { return readShort() & 0xFFFF; }
	@Override public char readChar() throws IOException { return Character.reverseBytes(d_in.readChar()); }
	@Override public int readInt() throws IOException { return Integer.reverseBytes(d_in.readInt()); }
	@Override public long readLong() throws IOException { return Long.reverseBytes(d_in.readLong()); }
	@Override public float readFloat() throws IOException { return Float.intBitsToFloat(readInt()); }
	@Override public double readDouble() throws IOException { return Double.longBitsToDouble(readLong()); }
	@SuppressWarnings("deprecation")
	@Override public String readLine() throws IOException { return d_in.readLine(); }
	/** Modified UTF-8 as written by {@link LEDataOutputStream#writeUTF(String)}: a little-endian length, then the bytes. */
	@Override
	public String readUTF() throws IOException {
		int len = readUnsignedShort();
		byte[] buf = new byte[len + 2];
		buf[0] = (byte)(len >>> 8);
		buf[1] = (byte)len;
		d_in.readFully(buf, 2, len);
		return new DataInputStream(new java.io.ByteArrayInputStream(buf)).readUTF();
	}
}
