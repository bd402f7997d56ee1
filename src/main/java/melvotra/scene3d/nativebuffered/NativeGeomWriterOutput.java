package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.io.ObjectOutput;

import melvotra.io.nativexfer.INativeStream;

/**
 * Adapts a native stream to the {@link ObjectOutput} that geometry and text writers write to.
 */
public class NativeGeomWriterOutput implements ObjectOutput {
	private final INativeStream d_out;

	public NativeGeomWriterOutput(INativeStream out) {
		d_out = out;
	}

	@Override public void writeObject(Object obj) throws IOException { d_out.writeObject(obj); }
	@Override public void write(int b) throws IOException { d_out.writeByte((byte) b); }
	@Override public void write(byte[] b) throws IOException { write(b, 0, b.length); }
	@Override public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; ++i)
			d_out.writeByte(b[i]);
	}
	@Override public void writeBoolean(boolean v) throws IOException { d_out.writeBoolean(v); }
	@Override public void writeByte(int v) throws IOException { d_out.writeByte((byte) v); }
	@Override public void writeShort(int v) throws IOException { d_out.writeInt(v); }
	@Override public void writeChar(int v) throws IOException { d_out.writeInt(v); }
	@Override public void writeInt(int v) throws IOException { d_out.writeInt(v); }
	@Override public void writeLong(long v) throws IOException { d_out.writeLong(v); }
	@Override public void writeFloat(float v) throws IOException { d_out.writeFloat(v); }
	@Override public void writeDouble(double v) throws IOException { d_out.writeDouble(v); }
	@Override public void writeBytes(String s) throws IOException {
		for (int i = 0; i < s.length(); ++i)
			d_out.writeByte((byte) s.charAt(i));
	}
	@Override public void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); ++i)
			d_out.writeInt(s.charAt(i));
	}
	@Override public void writeUTF(String s) throws IOException { d_out.writeString(s); }
	@Override public void flush() throws IOException { }
	@Override public void close() throws IOException { }
}
