package melvotra.io.nativexfer;

import java.io.Serializable;

import melvotra.util.Keyable;

/**
 * Java mirror of an object of the native renderer. Each mirror has a unique key; calls on it
 * are sent to the native object of that key through {@link Native#manager}.
 */
public abstract class ANativeObject implements Keyable, Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer d_key;
	private transient boolean d_constructed = false;

	/**
	 * Creates the object and its native counterpart, of the class {@link #resolveNativeClass()} names.
	 */
	protected ANativeObject() {
		d_key = Native.keygen.nextKey();
		Native.manager.construct(this);
	}

	/**
	 * Mirrors a native object that already exists, e.g. one the native side returned.
	 * @param key  the native object's key
	 * @param cptr the native object's address, which Java never dereferences
	 */
	protected ANativeObject(Integer key, long cptr) {
		d_key = key;
		Native.manager.adopt(this);
	}

	/** @return the class whose native counterpart this object is */
	@SuppressWarnings("rawtypes")
	public abstract Class resolveNativeClass();

	/**
	 * To be called at the end of each constructor of a natively mirrored class ({@link INativelyMirrored}):
	 * once the constructor of the object's own class ends, its data is sent to the native side.
	 * @param cls the class whose constructor ends
	 */
	protected void nativeConstructed(Class<?> cls) {
		if (getClass() == cls) {
			d_constructed = true;
			markNativeDirty();
		}
	}

	/**
	 * Has the data of this natively mirrored object written to the native side at the next flush.
	 * Does nothing before its construction ended or if it mirrors no data.
	 */
	public void markNativeDirty() {
		if (d_constructed && this instanceof INativelyMirrored) {
			Native.manager.markDirty(this);
		}
	}

	@Override
	public Integer getKey() {
		return d_key;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "#" + d_key;
	}

}
