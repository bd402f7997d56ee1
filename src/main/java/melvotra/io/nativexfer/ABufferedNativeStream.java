package melvotra.io.nativexfer;

/**
 * Two-way stream to the native side: values written are buffered until {@link #flush()} hands them
 * over; the values the native side answers with are then read back in order. A thread holds the
 * buffer lock from writing a request until its answer is read.
 */
public abstract class ABufferedNativeStream implements INativeStream {

	public abstract void lockWriteBuffer();

	public abstract void unlockWriteBuffer();

	/** Hands the buffered values to the native side and makes its answer readable. */
	public abstract void flush();

	public abstract int readInt();

	public abstract long readLong();

	public abstract float readFloat();

	public abstract double readDouble();

	public abstract byte readByte();

	public abstract boolean readBoolean();

	public abstract String readString();
}
