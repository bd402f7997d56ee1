package melvotra.io.nativexfer;

import java.lang.ref.Cleaner;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import melvotra.util.KeyGenerator;
import melvotra.util.Keyable;

/**
 * <p>Bridge to the native renderer. Construction of native objects, calls on them and the data of
 * mirrored objects are written to a command buffer; {@link #flush()} hands the buffer to the
 * native side ({@link NativeLib}), which executes the commands in order and writes back the
 * results of the calls that return values. Those results are read with the read methods while
 * holding the write buffer lock ({@link #exec} does all of this).</p>
 * <p>Commands: register a class (id, name), construct (class id, key), call (class id, key, method id,
 * byte count, arguments), data of a mirrored object (key, byte count, data) and release (key).
 * Arguments are written by {@link #writeObject}: boxed primitives and strings as such, enums as
 * their ordinal, arrays element by element, {@link Keyable} objects as their key (0 for null) and
 * the value types registered with {@link #registerType} by their writers.</p>
 * <p>Native calls which must run on the renderer's own thread (e.g. the JNI natives of the
 * render components) go through the {@link #getDispatchExecutor() dispatch executor}.</p>
 */
public class NativeManager extends ABufferedNativeStream {

	private static final Logger LOGGER = Logger.getLogger(NativeManager.class.getSimpleName());

	/** name of the renderer's JNI library */
	public static final String LIB_NAME = "nb3d";

	/** command codes of the command buffer, as the native side reads them */
	static final byte CMD_REGISTER = 0, CMD_CONSTRUCT = 1, CMD_CALL = 2, CMD_DATA = 3, CMD_RELEASE = 4;

	private final ReentrantLock d_lock = new ReentrantLock();
	private final KeyGenerator d_keygen = new KeyGenerator();
	private final ExecutorService d_dispatch;
	private final Cleaner d_cleaner = Cleaner.create();
	private final Queue<Integer> d_released = new ConcurrentLinkedQueue<>();
	private final Map<Class<?>, Integer> d_classIds = new HashMap<>();
	private final Map<Integer, WeakReference<ANativeObject>> d_objects = new HashMap<>();
	private final Set<ANativeObject> d_dirty = new LinkedHashSet<>();
	private final Map<Class<?>, BiConsumer<NativeManager, Object>> d_writers = new ConcurrentHashMap<>();
	private final Map<Class<?>, Function<NativeManager, ?>> d_readers = new ConcurrentHashMap<>();
	private ByteBuffer d_out = allocate(1 << 12);
	private ByteBuffer d_in = allocate(0);

	public NativeManager() {
		d_dispatch = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "native-dispatch");
			t.setDaemon(true);
			return t;
		});
		try {
			System.loadLibrary(LIB_NAME);
		} catch (UnsatisfiedLinkError e) {
			LOGGER.log(Level.WARNING, "Native library " + LIB_NAME + " not loaded: " + e.getMessage());
		}
		d_readers.put(Integer.class, NativeManager::readInt);
		d_readers.put(Long.class, NativeManager::readLong);
		d_readers.put(Float.class, NativeManager::readFloat);
		d_readers.put(Double.class, NativeManager::readDouble);
		d_readers.put(Boolean.class, NativeManager::readBoolean);
		d_readers.put(String.class, NativeManager::readString);
	}

	private static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
	}

	public KeyGenerator getKeyGenerator() {
		return d_keygen;
	}

	/** @return the single-threaded executor on which native renderer calls run */
	public ExecutorService getDispatchExecutor() {
		return d_dispatch;
	}

	/**
	 * Locks the command buffer and the results for the current thread (re-entrant).
	 * Hold it from writing a call until its results are read.
	 */
	@Override
	public void lockWriteBuffer() {
		d_lock.lock();
	}

	@Override
	public void unlockWriteBuffer() {
		d_lock.unlock();
	}

	/**
	 * Registers how a value type is written as an argument and read as a result.
	 */
	@SuppressWarnings("unchecked")
	public <T> void registerType(Class<T> cls, BiConsumer<NativeManager, T> writer, Function<NativeManager, T> reader) {
		d_writers.put(cls, (BiConsumer<NativeManager, Object>) writer);
		d_readers.put(cls, reader);
	}

	/* Native objects */

	void construct(ANativeObject obj) {
		lockWriteBuffer();
		try {
			adopt(obj);
			int classId = classId(obj.resolveNativeClass());
			ensure(9);
			d_out.put(CMD_CONSTRUCT).putInt(classId).putInt(obj.getKey());
		} finally {
			unlockWriteBuffer();
		}
	}

	/** Registers a mirror so results can refer to it; the native object is released when the mirror is collected. */
	void adopt(ANativeObject obj) {
		Integer key = obj.getKey();
		lockWriteBuffer();
		try {
			d_objects.put(key, new WeakReference<>(obj));
		} finally {
			unlockWriteBuffer();
		}
		d_cleaner.register(obj, () -> d_released.add(key));
	}

	/** Has the data of a mirrored object written at the next flush. */
	void markDirty(ANativeObject obj) {
		lockWriteBuffer();
		try {
			d_dirty.add(obj);
		} finally {
			unlockWriteBuffer();
		}
	}

	private int classId(Class<?> cls) {
		Integer id = d_classIds.get(cls);
		if (id == null) {
			id = d_classIds.size() + 1;
			d_classIds.put(cls, id);
			ensure(5);
			d_out.put(CMD_REGISTER).putInt(id);
			writeString(cls.getSimpleName());
		}
		return id;
	}

	/** Starts a block of a byte count and data; @return where the count goes */
	private int beginBlock() {
		ensure(4);
		int pos = d_out.position();
		d_out.putInt(0);
		return pos;
	}

	private void endBlock(int countPos) {
		d_out.putInt(countPos, d_out.position() - countPos - 4);
	}

	/**
	 * Writes a call of a method of the native class cls on obj; it is executed at the next flush.
	 * @param method the method's id: an Integer or an enum constant (its ordinal)
	 */
	public void execMethod(Class<?> cls, ANativeObject obj, Object method, Object... args) {
		lockWriteBuffer();
		try {
			int classId = classId(cls);
			ensure(13);
			d_out.put(CMD_CALL).putInt(classId).putInt(obj.getKey())
				.putInt(method instanceof Enum<?> e ? e.ordinal() : (Integer) method);
			int countPos = beginBlock();
			for (Object arg : args) {
				writeObject(arg);
			}
			endBlock(countPos);
		} finally {
			unlockWriteBuffer();
		}
	}

	/**
	 * Executes a call at once and reads its result.
	 * @param reader reads the result the native side wrote
	 */
	public <T> T exec(Class<?> cls, ANativeObject obj, Object method, Function<NativeManager, T> reader, Object... args) {
		lockWriteBuffer();
		try {
			execMethod(cls, obj, method, args);
			flush();
			return reader.apply(this);
		} finally {
			unlockWriteBuffer();
		}
	}

	/**
	 * Executes a call at once and reads its result of type retType: a boxed primitive, a string,
	 * a registered value type or a native object class.
	 */
	@SuppressWarnings("unchecked")
	public <T> T execGet(Class<?> cls, ANativeObject obj, Object method, Class<T> retType, Object... args) {
		Function<NativeManager, ?> reader = d_readers.get(retType);
		if (reader == null) {
			if (!ANativeObject.class.isAssignableFrom(retType)) {
				throw new IllegalArgumentException("No native reader for " + retType.getName());
			}
			Class<? extends ANativeObject> objType = retType.asSubclass(ANativeObject.class);
			reader = m -> m.readObject(objType);
		}
		return (T) exec(cls, obj, method, reader, args);
	}

	/**
	 * Writes the data of the mirrored objects marked dirty and releases the collected objects,
	 * then hands the command buffer to the native side and makes its results readable.
	 */
	@Override
	public void flush() {
		lockWriteBuffer();
		try {
			List<INativelyMirrored> written = new ArrayList<>(d_dirty.size());
			for (ANativeObject obj : d_dirty) {
				INativelyMirrored m = (INativelyMirrored) obj;
				ensure(5);
				d_out.put(CMD_DATA).putInt(obj.getKey());
				int countPos = beginBlock();
				m.writeNativeData(this);
				endBlock(countPos);
				written.add(m);
			}
			d_dirty.clear();
			for (Integer key; (key = d_released.poll()) != null; ) {
				WeakReference<ANativeObject> ref = d_objects.get(key);
				if (ref != null && ref.get() == null) {
					d_objects.remove(key);
				}
				ensure(5);
				d_out.put(CMD_RELEASE).putInt(key);
			}
			if (d_out.position() == 0) {
				return;
			}
			d_out.flip();
			d_in = NativeLib.execute(d_out).order(ByteOrder.nativeOrder());
			d_out.clear();
			written.forEach(INativelyMirrored::markNativeClean);
		} finally {
			unlockWriteBuffer();
		}
	}

	/* Writing */

	private NativeManager ensure(int bytes) {
		if (d_out.remaining() < bytes) {
			ByteBuffer larger = allocate(Math.max(d_out.capacity() * 2, d_out.position() + bytes));
			d_out.flip();
			larger.put(d_out);
			d_out = larger;
		}
		return this;
	}

	@Override public void writeInt(int v)         { ensure(4).d_out.putInt(v); }
	@Override public void writeLong(long v)       { ensure(8).d_out.putLong(v); }
	@Override public void writeFloat(float v)     { ensure(4).d_out.putFloat(v); }
	@Override public void writeDouble(double v)   { ensure(8).d_out.putDouble(v); }
	@Override public void writeByte(byte v)       { ensure(1).d_out.put(v); }
	@Override public void writeBoolean(boolean v) { writeByte((byte) (v ? 1 : 0)); }

	/** Writes a string as its UTF-8 byte count and bytes. */
	@Override
	public void writeString(String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		ensure(bytes.length).d_out.put(bytes);
	}

	/**
	 * Writes a value by its type (see the class comment).
	 * @throws IllegalArgumentException for a type the native side can't take
	 */
	@Override
	public void writeObject(Object o) {
		if (o == null)                    writeInt(0);
		else if (o instanceof Integer v)  writeInt(v);
		else if (o instanceof Float v)    writeFloat(v);
		else if (o instanceof Double v)   writeDouble(v);
		else if (o instanceof Boolean v)  writeBoolean(v);
		else if (o instanceof Byte v)     writeByte(v);
		else if (o instanceof Short v)    writeInt(v);
		else if (o instanceof Long v)     writeLong(v);
		else if (o instanceof String v)   writeString(v);
		else if (o instanceof Enum<?> v)  writeInt(v.ordinal());
		else if (o instanceof Keyable v)  writeInt(v.getKey() == null ? 0 : v.getKey());
		else if (o instanceof int[] v)    { for (int x : v) writeInt(x); }
		else if (o instanceof float[] v)  { for (float x : v) writeFloat(x); }
		else if (o instanceof double[] v) { for (double x : v) writeDouble(x); }
		else if (o instanceof Object[] v) { for (Object x : v) writeObject(x); }
		else {
			BiConsumer<NativeManager, Object> writer = d_writers.get(o.getClass());
			if (writer == null) {
				writer = d_writers.entrySet().stream().filter(e -> e.getKey().isInstance(o))
						.map(Map.Entry::getValue).findFirst()
						.orElseThrow(() -> new IllegalArgumentException("No native writer for " + o.getClass().getName()));
			}
			writer.accept(this, o);
		}
	}

	/* Reading the results of the last flush */

	@Override public int readInt()         { return d_in.getInt(); }
	@Override public long readLong()       { return d_in.getLong(); }
	@Override public float readFloat()     { return d_in.getFloat(); }
	@Override public double readDouble()   { return d_in.getDouble(); }
	@Override public byte readByte()       { return d_in.get(); }
	@Override public boolean readBoolean() { return d_in.get() != 0; }

	@Override
	public String readString() {
		byte[] bytes = new byte[readInt()];
		d_in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Reads a native object reference (key and address): its mirror, created as a cls if Java
	 * has none yet; null for key 0.
	 */
	public <T extends ANativeObject> T readObject(Class<T> cls) {
		int key = readInt();
		long cptr = readLong();
		if (key == 0) {
			return null;
		}
		WeakReference<ANativeObject> ref = d_objects.get(key);
		ANativeObject obj = ref == null ? null : ref.get();
		if (obj == null) {
			try {
				Constructor<T> ctor = cls.getDeclaredConstructor(Integer.class, long.class);
				ctor.setAccessible(true);
				obj = ctor.newInstance(key, cptr);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Can't mirror native " + cls.getSimpleName(), e);
			}
		}
		return cls.cast(obj);
	}

}
