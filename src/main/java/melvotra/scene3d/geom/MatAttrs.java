/*
 * Holds a material's settings as an immutable value backed by a property set. Public set and
 * remove throw; every change goes through an apply method that clones the object, changes the
 * clone's own property set and returns it, or in some cases returns this unchanged. Texture
 * coordinate set properties are never stored: a static map links each to its channel, and get and
 * isDefined answer them from that channel's texture, while assertions reject any attempt to set
 * them. Equality and hashing cover only the settable properties. Deserialization supplies a
 * missing property set and clamps stored values that are out of range.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import melvotra.image.IImage;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.theUtil;
import static melvotra.scene3d.geom.IMatAttrs.*;

public class MatAttrs implements IMatAttrs, Serializable, Cloneable {
	static final long serialVersionUID = 1L;
	private static final Logger  LOGGER = Logger.getLogger(MatAttrs.class.getSimpleName());
	
	/**
	 * Maps each channel's texture coordinate set property to that channel; channels without such a
	 * property are left out.
	 */
	private static final Map<IPropertySet.Prop<String>,MatChannel> s_texCoordChannels = new HashMap<>();
	static {
		for (MatChannel chnl : MatChannel.values()) {
			MatProp<String> coordProp = getTexCoordSetProp(chnl);
			if (coordProp != null) {
				s_texCoordChannels.put(coordProp, chnl);
			}
		}
	}

	/**
	 * Returns null when the property is not a texture coordinate set property, which tells get and
	 * isDefined to read the stored set directly.
	 */
	private static IPropertySet.Prop<Texture> getTexPropFromTexCoordProp(final IPropertySet.Prop<?> prop) {
		MatChannel chnl = s_texCoordChannels.get(prop);
		if (chnl == null) {
			return null;
		}
		return getTextureProp(chnl);
	}

	private static boolean isTexCoordSetProp(IPropertySet.Prop<?> prop) {
		return s_texCoordChannels.containsKey(prop);
	}

	public static boolean isSettable(IPropertySet.Prop<?> prop) {
		return !isTexCoordSetProp(prop);
	}

	/**
	 * Every property in IMatAttrs.ALL except the texture coordinate set ones, which are derived
	 * rather than stored.
	 */
	public static Collection<MatProp<?>> getSettableProps() {
		return theUtil.filter(IMatAttrs.ALL, MatAttrs::isSettable);
	}

	private PropertySet d_props;
	
	public MatAttrs() { this(Collections.emptyList()); }
	public MatAttrs(Color diffuseColor, Texture diffuseTex, double diffuseFade) { this(diffuseColor, diffuseTex, diffuseFade, NORMAL.defVal); }
	public MatAttrs(Color diffuseColor, Texture diffuseTex, double diffuseFade, Texture normal) {
		this(diffuseColor, diffuseTex, diffuseFade, SPECULAR_COLOR.defVal, SPECULAR_TEXTURE.defVal, SPECULAR_FADE.defVal.doubleValue(), normal, OPTIONS.defVal.intValue());
	}

	/**
	 * All the typed constructors end in the pair-list constructor, so each value passes through
	 * setVal and its settable check.
	 */
	public MatAttrs(Color diffuseColor, Texture diffuseTex, double diffuseFade,
			Color specColor, Texture specTex, double specFade, Texture normal, int options) {
		this(DIFFUSE_COLOR, diffuseColor, DIFFUSE_TEXTURE, diffuseTex, DIFFUSE_FADE, diffuseFade, SPECULAR_COLOR, specColor, SPECULAR_TEXTURE, specTex,
				SPECULAR_FADE, specFade, NORMAL, normal, OPTIONS, options);
	}

	/** Set multiple properties in the format: prop1, value1, prop2, value2, ...*/
	public MatAttrs(Object... props) {
		this(Arrays.asList(props));
	}


	/** Set multiple properties in the format: prop1, value1, prop2, value2, ...*/
	public MatAttrs(List<Object> props) {
		// Values alternate with their properties, so an odd count would leave a property with no
		// value.
		assert props.size() % 2 == 0;
		d_props = new PropertySet();
		setVals(this, props);
	}

	@Override
	protected MatAttrs clone() {
		try {
			MatAttrs clone = (MatAttrs)super.clone();
			// The copy gets its own cloned property set, so the apply methods that change it leave
			// the original alone.
			clone.d_props = d_props.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			assert false;
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof IMatAttrs)) {
			return false;
		}
		IMatAttrs attrs = (IMatAttrs)obj;
		// Compares only settable properties; derived texture coordinate sets follow from the
		// textures and would add nothing.
		return compare(attrs, getSettableProps());
	}

	@Override
	public int hashCode() {
		return hash(getSettableProps());
	}

	@Override
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		// Mutation is refused to keep instances immutable; use the apply methods, which return a
		// changed copy.
		throw new UnsupportedOperationException();
	}

	@Override
	public <T> void remove(IPropertySet.Prop<T> prop) {
		throw new UnsupportedOperationException();
	}

	public MatAttrs mergeWith(IMatAttrs attrs, Collection<? extends IPropertySet.Prop<?>> props) {
		MatAttrs result = clone();
		// Merges the listed properties from attrs into the clone's set; this object is left
		// unchanged.
		result.d_props.merge(attrs, props);
		return result;
	}

	@Override
	public <T> T get(IPropertySet.Prop<T> prop) {
		IPropertySet.Prop<Texture> correspondingTexProp = getTexPropFromTexCoordProp(prop);
		if (correspondingTexProp != null) {
			Texture tex = get(correspondingTexProp);
			// The coordinate set is read from the channel's texture, and is null when that channel
			// has no texture.
			return (T)(tex != null ? tex.uvSet : null);
		}
		return d_props.get(prop);
	}

	@Override
	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		IPropertySet.Prop<Texture> correspondingTexProp = getTexPropFromTexCoordProp(prop);
		if (correspondingTexProp != null) {
			// Defined exactly when the channel's texture property is defined.
			return isDefined(correspondingTexProp);
		}
		return d_props.isDefined(prop);
	}

	private static void assertSettable(IPropertySet.Prop<?> prop) {
		assert isSettable(prop) : "Texture Coordinate Set properties are not settable, as the texture coordinate set comes from the texture itself.";
	}

	public <T> MatAttrs apply(IPropertySet.Prop<T> prop, T val) {
		assertSettable(prop);
		MatAttrs result = clone();
		setVal(result, prop, val);
		return result;
	}

	/** Set multiple properties in the format: prop1, value1, prop2, value2, ...*/
	public MatAttrs apply(Object... props) {
		assert props.length % 2 == 0;
		MatAttrs result = clone();
		setVals(result, Arrays.asList(props));
		return result;
	}
	
	private static void setVals(MatAttrs result, List<Object> props) {
		for (int m = 0; m < props.size(); m += 2) {
			// A raw cast, since each pair may have its own value type.
			IPropertySet.Prop prop = (IPropertySet.Prop) props.get(m+0);
			setVal(result, prop, props.get(m+1));
		}
	}
	
	private static <T> void setVal(MatAttrs attrs, IPropertySet.Prop<T> prop, T val) {
		assertSettable(prop);
		attrs.d_props.setIfNotDefault(prop, val);
	}

	

	/**
	 * Returns this unchanged when the channel has no color property.
	 */
	public MatAttrs applyColor(MatChannel chnl, Color val) {
		IPropertySet.Prop<Color> cprop = getColorProp(chnl);
		if (cprop != null) {
			MatAttrs result = clone();
			setVal(result, cprop, val);
			return result;
		}
		return this;
	}
	
	public MatAttrs applyFade(MatChannel chnl, double val) {
		IPropertySet.Prop<Double> prop = getFadeProp(chnl);
		if (prop == null) {
			return this;
		}
		MatAttrs result = clone();
		setVal(result, prop, val);		
		return result;
	}

	/**
	 * Always clones, even when the channel has no texture property and the copy ends up unchanged.
	 */
	public MatAttrs applyTexture(MatChannel chnl, Texture val) {
		MatAttrs result = clone();
		result.setTexture(chnl, val);
		return result;
	}
	private void setTexture(MatChannel chnl, Texture val) {
		IPropertySet.Prop<Texture> prop = getTextureProp(chnl);
		if (prop == null) {
			return;
		}
		setVal(this, prop, val);
	}
	private void setTexComp(MatChannel chnl, IMatAttrs.Component val) {
		IPropertySet.Prop<IMatAttrs.Component> prop = getCompProp(chnl);
		if (prop == null) {
			return;
		}
		setVal(this, prop, val);
	}

	public MatAttrs applyTexComp(MatChannel chnl, Component val) {
		MatAttrs result = clone();
		result.setTexComp(chnl, val);
		return result;
	}

	/**
	 * The color property wins if a channel has both; e.g. 0.5 becomes the opaque gray (0.5, 0.5,
	 * 0.5). The float Color constructor throws IllegalArgumentException for values outside 0..1.
	 */
	public MatAttrs applyValue(MatChannel chnl, double val) {
		IPropertySet.Prop<Color> cprop = getColorProp(chnl);
		IPropertySet.Prop<Double> dprop = getDoubleProp(chnl);
		if (cprop == null && dprop == null) {
			return this;
		}

		MatAttrs result = clone();
		if (cprop != null) {
			float f = (float)val;
			setVal(result, cprop, new Color(f,f,f,1.f));
		} else {
			setVal(result, dprop, val);
		}
		return result;
	}

	public MatAttrs applyRedirect(MatChannel source, MatChannel target) {
		MatAttrs result = clone();
		// Only AMBIENT and OVERLAY have redirect properties; any other source returns an unchanged
		// clone.
		switch (source) {
		case AMBIENT: setVal(result, AMBIENT_REDIRECT, target); break;
		case OVERLAY: setVal(result, OVERLAY_REDIRECT, target); break;
		}
		return result;
	}

	public MatAttrs applyFadeSrc(MatChannel source, ChannelFadeSrc fsrc) {
		MatAttrs result = clone();
		// Only OVERLAY and DIFFUSE have fade-source properties; any other source returns an
		// unchanged clone.
		switch (source) {
		case OVERLAY: setVal(result, OVERLAY_FADE_SOURCE, fsrc); break;
		case DIFFUSE: setVal(result, DIFFUSE_FADE_SOURCE, fsrc); break;
		}
		return result;
	}

	public MatAttrs applyWorkflow(Workflow wf) {
		return apply(WORKFLOW, wf);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (d_props == null) {
			// Older data files may lack the d_props member; assign an empty set.
			try {
				// Set by field assignment through a helper because defaultReadObject leaves the
				// field null when the stream lacks it.
				theUtil.assignFinalField(this, MatAttrs.class, "d_props", new PropertySet());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// If values have changed from the previously saved property set,
		// we might have invalid values.
		for (Map.Entry<Object,Object> entry : d_props.getMap().entrySet()) {
			@SuppressWarnings("unchecked")
			IMatAttrs.MatProp<Object> prop = (IMatAttrs.MatProp<Object>) IMatAttrs.PROP_MAP.get(entry.getKey());
			// Only properties known to PROP_MAP that have bounded ranges are checked; null values
			// pass through unchanged.
			if (prop != null && prop.range.isBounded()) {
				final Object clampedVal = entry.getValue() != null ? prop.range.clampValue(entry.getValue()) : entry.getValue();
				// A reference comparison, so an entry is rewritten and logged only when clampValue
				// returns a different object.
				if (clampedVal != entry.getValue()) {
					// property values are invalid
					LOGGER.log(Level.WARNING, () -> String.format("Corrected invalid material parameter: parameter=%s, prev_val=%s, new_val=%s",
							prop.strKey, entry.getValue(), clampedVal));
					entry.setValue(clampedVal);
				}
			}
		}

	}

	/** Applies the color to the diffuse channel. A color with an alpha less
	 * than 255 is made opaque for the diffuse channel, and its alpha is
	 * applied as a gray opacity color.
	 */
	public MatAttrs applyColorToDiffuseAndOpacity(Color col) {
		// Defaults to fully opaque, so a null or opaque color gives a white opacity color.
		int a = 255;
		if (col != null && col.getAlpha() != 255) {
			// E.g. alpha 128 gives an opaque diffuse color and an opacity color of (128,128,128).
			a = col.getAlpha();
			col = new Color(col.getRed(), col.getGreen(), col.getBlue());
		}
		return apply(DIFFUSE_COLOR, col, OPACITY_COLOR, new Color(a,a,a));
	}

	@Override
	public IMatAttrs saveImagesTo(Function<IImage, IImage> imgSaver) {
		// Works on a clone, so the result is a new object even when no image changes.
		MatAttrs attrs = clone();
		for (MatChannel chnl : MatChannel.values()) {
			Texture tex = attrs.getTexture(chnl);
			if (tex != null) {
				IImage newImg = imgSaver.apply(tex.image);
				// Reference comparison: the texture is rebuilt only when the saver returns a
				// different image object.
				if (newImg != tex.image) {
					attrs.setTexture(chnl, tex.apply(newImg));
				}
			}
		}
		return attrs;
	}
}
