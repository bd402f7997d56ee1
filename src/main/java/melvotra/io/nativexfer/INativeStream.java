package melvotra.io.nativexfer;

/**
 * Stream of values sent to the native side, which reads them back in the order written,
 * each as the type it was written with.
 */
public interface INativeStream {
	void writeInt(int v);

	void writeLong(long v);

	void writeFloat(float v);

	void writeDouble(double v);

	void writeByte(byte v);

	void writeBoolean(boolean v);

	void writeString(String v);

	/** Writes any value the native side can take, by its type. */
	void writeObject(Object v);
}
