/*
 * Stand-in for the native side of NativeManager: the C++ OpenGL renderer library (nb3d), which is
 * not rebuilt. It executes NativeManager's command buffers as the renderer does, keeping the state
 * that callers read back (surface sizes and root panels; scene render options,
 * transforms and objects; text render modes), and answers queries as a surface on which nothing
 * was drawn. It draws nothing. Calls it keeps no state for, and mirrored data, are skipped.
 */
package melvotra.io.nativexfer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class NativeLib {

	/** native object state by key */
	private static final Map<Integer, Object> s_objects = new HashMap<>();
	/** registered class names by id */
	private static final Map<Integer, String> s_classes = new HashMap<>();

	private static class Surface {
		int width, height, rootPanel;
	}

	private static class Scene {
		byte[] renderProps = new byte[0];
		byte[] transform = null;
		final Set<Integer> renderables = new LinkedHashSet<>();
		final Set<Integer> sceneObjs = new LinkedHashSet<>();
	}

	private static class Text {
		int mode;
	}

	private NativeLib() {
	}

	/**
	 * Executes the commands between the buffer's position and limit.
	 * @return the results of the calls which return values, in call order
	 */
	static synchronized ByteBuffer execute(ByteBuffer in) {
		Results r = new Results();
		while (in.hasRemaining()) {
			byte cmd = in.get();
			switch (cmd) {
			case NativeManager.CMD_REGISTER -> {
				int id = in.getInt();
				s_classes.put(id, readString(in));
			}
			case NativeManager.CMD_CONSTRUCT -> {
				String cls = s_classes.get(in.getInt());
				s_objects.put(in.getInt(), newState(cls));
			}
			case NativeManager.CMD_CALL -> {
				String cls = s_classes.get(in.getInt());
				Object obj = s_objects.get(in.getInt());
				int method = in.getInt();
				call(cls, obj, method, block(in), r);
			}
			case NativeManager.CMD_DATA -> {
				in.getInt();
				block(in);
			}
			case NativeManager.CMD_RELEASE -> s_objects.remove(in.getInt());
			default -> throw new IllegalStateException("Bad native command " + cmd);
			}
		}
		return r.d_out.flip();
	}

	/** @return how many objects the scene of the key holds, renderable and scene objects together */
	public static synchronized int countSceneObjects(Integer sceneKey) {
		Scene s = (Scene) s_objects.get(sceneKey);
		return s.renderables.size() + s.sceneObjs.size();
	}

	private static Object newState(String cls) {
		return switch (cls) {
		case "ConcreteRenderSurface", "RenderWindow" -> new Surface();
		case "ModelScene" -> new Scene();
		case "TextRenderer" -> new Text();
		default -> new Object();
		};
	}

	private static void call(String cls, Object obj, int method, ByteBuffer a, Results r) {
		switch (cls) {
		case "ARenderSurface" -> {
			Surface s = (Surface) obj;
			switch (method) {
			case 1 -> s.rootPanel = a.getInt();                        // setRootPanel
			case 2 -> r.putInt(s.rootPanel).putLong(s.rootPanel);      // getRootPanel
			case 3 -> { s.width = a.getInt(); s.height = a.getInt(); }  // setSize
			case 4 -> r.putInt(s.width).putInt(s.height);               // getSize
			case 6 -> {                                                 // getOpenGLInfo
				r.putString("melvotra").putString("nb3d stand-in (draws nothing)");
				r.putString("4.6.0 stand-in").putInt(4).putInt(6).putInt(0).putString("");
				r.putString("4.60").putInt(4).putInt(60).putInt(0).putString("");
				r.putInt(4).putInt(6).putInt(0);
				r.putInt(-1).putInt(1).put(0).put(0).put(0);           // build, CORE profile, flags
			}
			case 7 -> r.putInt(3);                                      // getAdapter: UNKNOWN
			case 8 -> r.putFloat(16f).putInt(8);                        // testRenderPrefs
			default -> { }                                              // setProp, updateLayout
			}
		}
		case "ConcreteRenderSurface" -> {
			if (method == 1) {                                          // getZValue: the cleared depth
				r.putFloat(1f);
			}
		}
		case "ModelScene" -> {
			Scene s = (Scene) obj;
			switch (method) {
			case 0 -> keys(a, s.renderables, true);
			case 1 -> keys(a, s.renderables, false);
			case 2 -> keys(a, s.sceneObjs, true);
			case 3 -> keys(a, s.sceneObjs, false);
			case 4 -> { s.renderables.clear(); s.sceneObjs.clear(); }
			case 8 -> s.renderProps = rest(a);
			case 9 -> r.put(s.renderProps);
			case 10 -> s.transform = a.get() != 0 ? Arrays.copyOf(rest(a), 16 * Double.BYTES) : null; // matrix, then its inverse
			case 11 -> {
				r.put(s.transform == null ? 0 : 1);
				if (s.transform != null) {
					r.put(s.transform);
				}
			}
			default -> { }
			}
		}
		case "BoundsCalculator" -> {
			if (method == 0) {                                          // getBounds: none, as nothing is laid out
				r.put(0);
			}
		}
		case "TextRenderer" -> {
			if (method == 4) {
				((Text) obj).mode = a.getInt();
			} else if (method == 5) {
				r.putInt(((Text) obj).mode);
			}
		}
		default -> { }
		}
	}

	/** reads a count, then as many keys */
	private static void keys(ByteBuffer a, Set<Integer> keys, boolean add) {
		int count = a.getInt();
		for (int i = 0; i < count; ++i) {
			int key = a.getInt();
			if (add) {
				keys.add(key);
			} else {
				keys.remove(key);
			}
		}
	}

	/** @return the block of a byte count and bytes at the position, which it skips */
	private static ByteBuffer block(ByteBuffer in) {
		int len = in.getInt();
		ByteBuffer b = in.slice(in.position(), len).order(in.order());
		in.position(in.position() + len);
		return b;
	}

	private static byte[] rest(ByteBuffer a) {
		byte[] bytes = new byte[a.remaining()];
		a.get(bytes);
		return bytes;
	}

	private static String readString(ByteBuffer in) {
		byte[] bytes = new byte[in.getInt()];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** growing result buffer */
	private static class Results {
		ByteBuffer d_out = ByteBuffer.allocate(256).order(ByteOrder.nativeOrder());
		private Results ensure(int n) {
			if (d_out.remaining() < n) {
				ByteBuffer larger = ByteBuffer.allocate(Math.max(2 * d_out.capacity(), d_out.position() + n)).order(d_out.order());
				d_out = larger.put(d_out.flip());
			}
			return this;
		}
		Results put(int b)        { ensure(1).d_out.put((byte) b); return this; }
		Results put(byte[] b)     { ensure(b.length).d_out.put(b); return this; }
		Results putInt(int v)     { ensure(4).d_out.putInt(v); return this; }
		Results putLong(long v)   { ensure(8).d_out.putLong(v); return this; }
		Results putFloat(float v) { ensure(4).d_out.putFloat(v); return this; }
		Results putString(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			return putInt(b.length).put(b);
		}
	}

}
