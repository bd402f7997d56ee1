package melvotra.util;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/** Shares equal {@link Color} instances, so that many users of the same colour hold one object.
 */
public class ColorPool
{
	private static final Map<Color, WeakReference<Color>> s_pool = new WeakHashMap<>();

	/** @return the pooled colour equal to c (c itself when first seen) */
	public static synchronized Color get(Color c) {
		if(c == null) {
			return null;
		}
		final WeakReference<Color> ref = s_pool.get(c);
		final Color pooled = ref != null ? ref.get() : null;
		if(pooled != null) {
			return pooled;
		}
		s_pool.put(c, new WeakReference<>(c));
		return c;
	}
}
