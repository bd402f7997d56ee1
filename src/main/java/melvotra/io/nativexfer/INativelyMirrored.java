package melvotra.io.nativexfer;

/**
 * A native object whose data is kept in Java and mirrored to the native side: once marked dirty
 * (see {@link ANativeObject#markNativeDirty()}), it writes all of its data again at the next flush.
 */
public interface INativelyMirrored {
	/** Write the data to be mirrored natively. */
	void writeNativeData(INativeStream writer);

	/** Called once the native side has been sent the current data. */
	void markNativeClean();
}
