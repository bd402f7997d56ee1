/*
 * Provides static helpers over material attributes: it reports which channels carry a color or
 * texture, collects the uv sets that textures use, and wraps texture images in HashableImage. It
 * also builds MatProp descriptors, each carrying four codecs: write to and read from a typed
 * property set (with images going through an image saver and loader), and write to and read from
 * JSON. The texture, color, enum and plain factories differ only in how they encode the value. The
 * plain factory also converts JSON numbers to the declared numeric type through castNumber.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import melvotra.image.HashableImage;
import melvotra.image.IImage;
import melvotra.io.TeciLogging;
import melvotra.scene3d.geom.IMatAttrs.MatProp;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TriFunction;
import melvotra.util.TypedProp;
import melvotra.util.TypedProps;
import melvotra.util.ValueRange;

public class MatUtil {
	private static final Logger LOGGER = Logger.getLogger(MatUtil.class.getName());

	/**
	 * A channel counts as supported when its color or its texture is non-null, so a channel with
	 * only a texture still qualifies.
	 */
	public static boolean isSupported(IMatAttrs mat, MatChannel chnl) {
		return mat.getColor(chnl) != null
				|| mat.getTexture(chnl) != null;
	}

	/**
	 * Walks the channels in MatChannel declaration order, so the returned array keeps that order;
	 * it is an empty array when no channel is supported.
	 */
	public static MatChannel[] getSupportedChannels(IMatAttrs mat) {
		List<MatChannel> sChannels = new ArrayList<>(MatChannel.values().length);
		for (MatChannel chnl : MatChannel.values())
			if (isSupported(mat, chnl))
				sChannels.add(chnl);
		return sChannels.toArray(new MatChannel[sChannels.size()]);
	}

	/**
	 * Both sides of the pair may be null, so callers must check each one.
	 */
	public static Pair<Color, Texture> getChannel(IMatAttrs mat, MatChannel chnl) {
		return new Pair<>(mat.getColor(chnl), mat.getTexture(chnl));
	}

	public static Set<String> getUVSets(IMatAttrs mat) {
		// LinkedHashSet drops repeated uv set names and keeps the order in which channels first
		// reference them.
		Set<String> uvSets = new LinkedHashSet<>();
		for (MatChannel chnl : MatChannel.values()) {
			Texture tex = mat.getTexture(chnl);
			if (tex != null)
				uvSets.add(tex.uvSet);
		}
		return uvSets;
	}

	/**
	 * Rebuilds the attributes as an alternating key/value list over every settable prop and passes
	 * non-texture values unchanged. When no value is a Texture, the same object is returned, so
	 * callers can compare identity to detect a change.
	 */
	public static IMatAttrs makeImagesHashable(IMatAttrs attrs) {
		boolean modified = false;
		List<Object> props = new ArrayList<>();
		for (IPropertySet.Prop prop : MatAttrs.getSettableProps()) {
			props.add(prop);
			Object val = attrs.get(prop);
			if (val instanceof Texture) {
				val = makeImageHashable((Texture)val);
				modified = true;
			}
			props.add(val);
		}
		if (!modified)
			return attrs;
		return new MatAttrs(props);
	}

	public static Texture makeImageHashable(Texture t) {
		// An image that is already hashable returns the same Texture; otherwise apply yields a
		// texture holding the wrapped image.
		if (t.image instanceof HashableImage)
			return t;
		return t.apply(new HashableImage(t.image));
	}

	/**
	 * Falls back to the prop default only when the key is absent; a key that is present with a
	 * null value returns null.
	 */
	private static <T> T get(JSONObject jobj, IPropertySet.Prop<T> prop) {
		if (!jobj.containsKey(prop.key))
			return prop.defVal;
		return (T)jobj.get(prop.key);
	}

	public static MatProp<Texture> newTexProp(
			Object key, String xmlKey
	) {
		// A texture uses two XML keys: the file name under xmlKey, and the uv set under xmlKey
		// plus ".uvSet", which defaults to "uvset".
		TypedProp<String> xmlFNProp = TypedProps.newProp(xmlKey, String.class);
		TypedProp<String> xmlUVSetProp = TypedProps.newProp(xmlKey+".uvSet", "uvset");
		//loads the named image as a repeated texture on the given uv set
		TriFunction<Function<String, IImage>, String, String, Texture> parse = (imgLoader, name, uvSet) -> {
			//materials using teci uv sets have not set the value to something besides the default; guess uvset for them
			if (uvSet.equals("teciuv0x193fa"))
				uvSet = "uvset";
			// A missing or empty name, or an image the loader cannot supply, yields no texture
			// instead of an error.
			if (name == null || name.isEmpty())
				return null;
			IImage img = imgLoader.apply(name);
			if (img == null)
				return null;
			return Texture.repeated(img, uvSet);
		};
		// Nothing is written when there is no image or the saver returns no file name, so a uv set
		// is only ever stored together with a file name.
		return new MatProp<>(key, xmlKey, Texture.class, null, ValueRange.unbounded(), (tp, imgSaver, tex) -> {
			if (tex == null || tex.image == null)
				return;
			String fn = imgSaver.apply(tex.image);
			if (fn != null) {
				tp.set(xmlFNProp, fn);
				tp.set(xmlUVSetProp, tex.uvSet);
			}
		}, (tp, imgLoader) -> {
			String name = tp.get(xmlFNProp);
			String uvSet = tp.get(xmlUVSetProp);
			return parse.apply(imgLoader, name, uvSet);
		}, (imgSaver, tex) -> {
			if (tex == null || tex.image == null)
				return Optional.empty();
			String fn = imgSaver.apply(tex.image);
			if (fn != null) {
				JSONObject jval = new JSONObject();
				jval.put(xmlFNProp.key, fn);
				jval.put(xmlUVSetProp.key, tex.uvSet);
				return Optional.of(jval);
			}
			return Optional.empty();
		}, (version, val, imgLoader) -> {
			JSONObject jval = (JSONObject)val;
			String uvSet = get(jval, xmlUVSetProp);
			// The JSON file name may be a single string or an array of layer names. For an array
			// only the first entry is used, and an empty array yields null. Any other type is
			// logged and yields null.
			Object jfilename = jval.get(xmlFNProp.key);
			if (jfilename == null) {
				return null;
			} else if (jfilename instanceof String) {
				return parse.apply(imgLoader, (String)jfilename, uvSet);
			} else if (jfilename instanceof JSONArray) {
				JSONArray jarr = (JSONArray)jfilename;
				if (jarr.isEmpty())
					return null;
				if (jarr.size() > 1) {
					LOGGER.log(Level.WARNING, "Materials with multiple image layers are not " +
							"supported on the Java side. Using only the first layer.");
				}
				return parse.apply(imgLoader, (String)jarr.get(0), uvSet);
			} else {
				LOGGER.log(Level.WARNING, String.format(
						"Unsupported JSON image type: %s", jfilename.getClass().getSimpleName()
				));
				return null;
			}
		});
	}
	public static MatProp<Color> newColorProp(
			Object key, String xmlKey, Color defVal
	) {
		// In XML a color is packed into one ARGB int, and the reader rebuilds it with Color(int,
		// true) so alpha is kept; for example, opaque red (255,0,0,255) is stored as 0xFFFF0000.
		TypedProp<Integer> xmlProp = TypedProps.newProp(xmlKey, Integer.class);

		return new MatProp<>(key, xmlKey, Color.class, defVal, ValueRange.unbounded(), (tp, imgSaver, color) -> {
			if (color != null)
				tp.set(xmlProp, encodeARGB(color));
		}, (tp, imgLoader) -> {
			Integer colorARGB = tp.get(xmlProp);
			if (colorARGB == null)
				return defVal;
			return new Color(colorARGB, true);
		}, (imgSaver, color) -> {
			if (color == null)
				return Optional.empty();
			// The JSON form is [r, g, b, a] with each value from 0 to 255. The reader below
			// expects those four entries in the same order and accepts any Number type for them.
			JSONArray arr = new JSONArray();
			arr.add(color.getRed());
			arr.add(color.getGreen());
			arr.add(color.getBlue());
			arr.add(color.getAlpha());
			return Optional.of(arr);
		}, (matVersion, val, imgLoader) -> {
			JSONArray jarr = (JSONArray)val;
			IntUnaryOperator get = i -> ((Number)jarr.get(i)).intValue();
			int r = get.applyAsInt(0);
			int g = get.applyAsInt(1);
			int b = get.applyAsInt(2);
			int a = get.applyAsInt(3);
			return new Color(r, g, b, a);
		});
	}
	public static <T extends Enum<T>> MatProp<T> newEnumProp(
			Object key, String xmlKey, Class<T> type, T defVal
	) {
		TypedProp<String> xmlProp = TypedProps.newProp(xmlKey, String.class);
		// A null value, or a name that matches no constant, yields defVal, and the unmatched case
		// is logged. The writers store toString(), which Enum.valueOf can match when the enum
		// keeps its default toString.
		Function<String, T> parse = (valStr) -> {
			if (valStr == null)
				return defVal;
			try {
				return Enum.valueOf(type, valStr);
			} catch (IllegalArgumentException e) {
				TeciLogging.log(LOGGER, e);
				return defVal;
			}
		};
		return new MatProp<>(key, xmlKey, type, defVal, ValueRange.unbounded(), (tp, imgSaver, val) -> {
			if (val != null)
				tp.set(xmlProp, val.toString());
		}, (tp, imgLoader) -> {
			return parse.apply(tp.get(xmlProp));
		}, (imgSaver, val) -> {
			if (val == null)
				return Optional.empty();
			return Optional.of(val.toString());
		}, (matVersion, val, imgLoader) -> {
			// The JSON value goes through toString, so a non-string JSON value is also parsed as a
			// constant name.
			String sval = val.toString();
			return parse.apply(sval);
		});
	}

	/**
	 * These overloads differ only in whether a default and a range are given; without a range the
	 * value is unbounded.
	 */
	public static <T> MatProp<T> newProp(Object key, String xmlKey, Class<T> type, T defVal) {
		return newProp(key, TypedProps.newProp(xmlKey, type, defVal), ValueRange.unbounded());
	}
	public static <T> MatProp<T> newProp(Object key, String xmlKey, Class<T> type, T defVal, ValueRange<T> range) {
		return newProp(key, TypedProps.newProp(xmlKey, type, defVal), range);
	}
	public static <T> MatProp<T> newProp(Object key, String xmlKey, Class<T> type) {
		return newProp(key, TypedProps.newProp(xmlKey, type), ValueRange.unbounded());
	}
	private static <T> MatProp<T> newProp(Object key, TypedProp<T> xmlProp, ValueRange<T> range) {
		// The XML writer stores the value as given, null included, while the JSON writer omits a
		// null through Optional.ofNullable.
		return new MatProp<>(key, xmlProp.key.toString(), xmlProp.type, xmlProp.defVal, range, (tp, imgSaver, val) -> {
			tp.set(xmlProp, val);
		}, (tp, imgLoader) -> {
			return tp.get(xmlProp);
		}, (imgSaver, val) -> {
			return Optional.ofNullable(val);
		}, (matVersion, val, imgLoader) -> {
			//JSON numbers may not come back as the declared numeric type, so convert them
			if (val instanceof Number && Number.class.isAssignableFrom(xmlProp.type))
				return (T)castNumber((Class)xmlProp.type, (Number)val);
			return (T)val;
		});
	}

	/**
	 * Returns the same instance when the class already matches; otherwise it uses Java primitive
	 * narrowing or widening. For example, Long 3 becomes Integer 3, and Double 2.7 becomes Integer
	 * 2.
	 */
	private static <T extends Number> T castNumber(Class<T> type, Number num) {
		if (type.equals(num.getClass()))
			return (T)num;
		if (Byte.class.isAssignableFrom(type))
			return (T)(Byte)num.byteValue();
		if (Short.class.isAssignableFrom(type))
			return (T)(Short)num.shortValue();
		if (Integer.class.isAssignableFrom(type))
			return (T)(Integer)num.intValue();
		if (Long.class.isAssignableFrom(type))
			return (T)(Long)num.longValue();
		if (Float.class.isAssignableFrom(type))
			return (T)(Float)num.floatValue();
		if (Double.class.isAssignableFrom(type))
			return (T)(Double)num.doubleValue();
		assert false;
		return null;
	}

	private static int encodeARGB(Color color) {
		// Each component is masked into its own byte. For example, a=128, r=16, g=32, b=64 gives
		// 0x80102040, which is a negative int because the top bit is set.
		final int r = color.getRed(), g = color.getGreen(), b = color.getBlue(), a = color.getAlpha();
		return (((a << 24) & 0xFF000000) | ((r << 16) & 0x00FF0000) | ((g << 8) & 0x0000FF00) | ((b << 0) & 0x000000FF));
	}
}
