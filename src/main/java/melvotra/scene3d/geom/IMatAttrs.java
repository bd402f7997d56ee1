package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.json.simple.JSONObject;

import melvotra.TeciIO;
import melvotra.cad.out.TeciGeomWriter;
import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.TeciProps;
import melvotra.util.TriConsumer;
import melvotra.util.TriFunction;
import melvotra.util.TypedProp;
import melvotra.util.TypedProps;
import melvotra.util.ValueRange;

/**
 * Container of all the properties of a Material.
 */
public interface IMatAttrs extends IPropertySet {
    // option bits stored in OPTIONS
    int OPT_ONESIDED = 2;
    /**
     * The option values are distinct powers of two, so several can be OR-ed into OPTIONS and
     * tested with a bitwise AND. Bit value 1 is not used by any of these constants.
     */
    int OPT_USE_GLOSSINESS = 4;
    int OPT_USE_BUMP = 8;
    int OPT_USE_DX_NORMALS = 16;
    int OPT_USE_HEIGHT = 32;
    int OPT_INVERT_AO = 64;

    /**
     * XML save format version for XML serialization.
     */
    enum XmlVersion {
        /**
         * XML save format version for prior to Teci 1.6.
         */
        V000,
        /**
         * XML save format version for after Teci 1.6.
         */
        V001;

        /**
         * The last declared constant is taken as current, so a new version must be appended at the
         * end; its ordinal is what gets stored.
         */
        public static XmlVersion curr() {
            return XmlVersion.values()[values().length - 1];
        }

        /**
         * Parse the XML version from the int stored in the XML.
         *
         * @param val int stored in XML.
         * @return the version parsed.
         */
        public static XmlVersion parse(int val) {
            // Numbers beyond the known versions fall back to V000, so data written in a newer
            // format is read as the oldest one. A negative number is not caught here and makes the
            // array access throw.
            if (val >= values().length) {
                return V000; // default version
            }
            return values()[val];
        }
    }

    /**
     * JSON save format version for JSON serialization.
     */
    enum JsonVersion {
        /**
         * JSON save format version.
         */
        V000;

        /**
         * The last declared constant is the current JSON version; new versions must be appended.
         */
        public static JsonVersion curr() {
            return JsonVersion.values()[values().length - 1];
        }

        /**
         * Parse the JSON version from the int stored in the JSON.
         *
         * @param val int stored in JSON.
         * @return the version parsed.
         */
        public static JsonVersion parse(int val) {
            // Same rule as the XML version: unknown numbers above the range fall back to V000, and
            // negative ones make the array access throw.
            if (val >= values().length) {
                return V000; // default version
            }
            return values()[val];
        }
    }

    /**
     * Describes the shading model used for the material.
     */
    enum Workflow {
        /**
         * Specular setup.
         */
        SPECULAR(0),
        /**
         * Metallic setup.
         */
        METALLIC(1),
        /**
         * Physically based specular setup.
         */
        SPECULAR_PBR(2);

        /**
         * The id is explicit rather than taken from ordinal(), so reordering the constants does
         * not change it.
         */
        public final int nativeId;

        private Workflow(int value) {
            nativeId = value;
        }
    }

    /**
     * Describes if and how a material uses masking.
     */
    enum Masking {
        /**
         * Material masking is not supported.
         */
        UNMASKED(0),
        /**
         * Material masking is supported.
         */
        MASKED(1),
        /**
         * Material masking is determined automatically.
         */
        AUTO(2);

        public final int nativeId;

        private Masking(int value) {
            nativeId = value;
        }
    }

    /**
     * Describes the source of a RGB channel fade value.
     */
    enum ChannelFadeSrc {
        /**
         * RGB channel fade value is part of the vertex attributes.
         */
        FROM_VERT_ATTR(0),
        /**
         * RGB channel fade value is part of the material.
         */
        FROM_MATERIAL(1);

        public final int nativeId;

        ChannelFadeSrc(int nativeVal) {
            nativeId = nativeVal;
        }
    }

    /**
     * Component of an RGB color.
     */
    enum Component {
        /**
         * nativeId() is the ordinal, so the declaration order R, G, B, A must not change.
         */
        R, G, B, A;

        public int nativeId() {
            return ordinal();
        }
    }

    /**
     * XML version property.
     */
    TypedProp<Integer> PROP_XML_VERSION = TypedProps.newProp("mat.version",
            XmlVersion.V000.ordinal());
    /**
     * JSON version property.
     */
    TypedProp<Integer> PROP_JSON_VERSION = TypedProps.newProp("mat.version",
            JsonVersion.V000.ordinal());

    // channels
    MatProp<Texture> BUMP = MatUtil.newTexProp(0, "bump.tex");
    MatProp<Component> BUMP_COMP = MatUtil.newEnumProp(6718015, "bump.tex.comp", Component.class,
            Component.R);
    MatProp<String> BUMP_TEXCOORD_SET = MatUtil.newProp(178862131, "bump.tex.coord",
            String.class, "uvset");
    /**
     * The range limits the bump scale to 0 through 256.
     */
    MatProp<Double> BUMP_SCALE = MatUtil.newProp(1, "bump.scale", Double.class, 1.0,
            DoubleVR.between(0.0, 256.0));

    /**
     * 0.2F per component corresponds to 51 of 255.
     */
    MatProp<Color> AMBIENT_COLOR = MatUtil.newColorProp(2, "ambient.color",
            new Color(0.2F, 0.2F, 0.2F));
    MatProp<Texture> AMBIENT_TEXTURE = MatUtil.newTexProp(3, "ambient.tex");
    MatProp<String> AMBIENT_TEXCOORD_SET = MatUtil.newProp(-1342184669, "ambient.tex.coord",
            String.class, "uvset");
    /**
     * A fade of 1.0 is full strength; getFade also returns 1.0 for channels that have no fade
     * property.
     */
    MatProp<Double> AMBIENT_FADE = MatUtil.newProp(4, "ambient.fade", Double.class, 1.0);
    /**
     * The default points the channel at itself, which getRedirect treats as not redirected.
     */
    MatProp<MatChannel> AMBIENT_REDIRECT = MatUtil
            .newEnumProp(24, "ambient.redirect", MatChannel.class, MatChannel.AMBIENT);

    MatProp<Color> DIFFUSE_COLOR = MatUtil.newColorProp(5, "diffuse.color", Color.WHITE);
    MatProp<Texture> DIFFUSE_TEXTURE = MatUtil.newTexProp(6, "diffuse.tex");
    MatProp<String> DIFFUSE_TEXCOORD_SET = MatUtil.newProp(142250891, "diffuse.tex.coord",
            String.class, "uvset");
    MatProp<Double> DIFFUSE_FADE = MatUtil.newProp(7, "diffuse.fade", Double.class, 1.0);
    /**
     * The diffuse fade is taken from the material unless this is set to FROM_VERT_ATTR.
     */
    MatProp<ChannelFadeSrc> DIFFUSE_FADE_SOURCE = MatUtil.newEnumProp(25, "diffuse.fade.src", ChannelFadeSrc.class, ChannelFadeSrc.FROM_MATERIAL);

    MatProp<Color> EMISSIVE_COLOR = MatUtil
            .newColorProp(8, "emissive.color", Color.BLACK);
    MatProp<Texture> EMISSIVE_TEXTURE = MatUtil.newTexProp(9, "emissive.tex");
    MatProp<String> EMISSIVE_TEXCOORD_SET = MatUtil.newProp(126453923, "emissive.tex.coord",
            String.class, "uvset");
    MatProp<Double> EMISSIVE_FADE = MatUtil.newProp(10, "emissive.fade", Double.class, 1.0);

    MatProp<Texture> NORMAL = MatUtil.newTexProp(11, "normal.tex");
    MatProp<String> NORMAL_TEXCOORD_SET = MatUtil.newProp(554942115, "normal.tex.coord",
            String.class, "uvset");

    MatProp<Color> OPACITY_COLOR = MatUtil
            .newColorProp(12, "opacity.color", Color.WHITE);
    MatProp<Texture> OPACITY_TEXTURE = MatUtil.newTexProp(13, "opacity.tex");
    MatProp<Component> OPACITY_TEX_COMP = MatUtil.newEnumProp(5418802, "opacity.tex.comp",
            Component.class, Component.R);
    MatProp<String> OPACITY_TEXCOORD_SET = MatUtil.newProp(113156899, "opacity.tex.coord",
            String.class, "uvset");
    MatProp<Double> OPACITY_FADE = MatUtil.newProp(14, "opacity.fade", Double.class, 1.0);

    MatProp<Color> REFLECTION_COLOR = MatUtil.newColorProp(15, "reflection.color", Color.BLACK);
    MatProp<Texture> REFLECTION_TEXTURE = MatUtil.newTexProp(16, "reflection.tex");
    MatProp<String> REFLECTION_TEXCOORD_SET = MatUtil.newProp(126453823, "reflection.tex.coord",
            String.class, "uvset");
    MatProp<Double> REFLECTION_FADE = MatUtil.newProp(17, "reflection.fade", Double.class, 1.0);

    MatProp<Color> SPECULAR_COLOR = MatUtil
            .newColorProp(18, "specular.color", Color.BLACK);
    MatProp<Texture> SPECULAR_TEXTURE = MatUtil.newTexProp(19, "specular.tex");
    MatProp<String> SPECULAR_TEXCOORD_SET = MatUtil.newProp(9974658, "specular.tex.coord",
            String.class, "uvset");
    MatProp<Double> SPECULAR_FADE = MatUtil.newProp(20, "specular.fade", Double.class, 1.0);

    /**
     * The range allows any shininess of 0 or more.
     */
    MatProp<Double> SHININESS = MatUtil.newProp(21, "shininess", Double.class, 0.0,
            DoubleVR.ge(0.0));
    MatProp<Texture> SHININESS_TEXTURE = MatUtil.newTexProp(125806655, "shininess.tex");
    MatProp<Component> SHININESS_TEX_COMP = MatUtil.newEnumProp(12202669, "shininess.tex.comp", Component.class, Component.R);
    MatProp<String> SHININESS_TEXCOORD_SET = MatUtil.newProp(948691855, "shininess.tex.coord",
            String.class, "uvset");

    /**
     * The default 0 means no option bits are set.
     */
    MatProp<Integer> OPTIONS = MatUtil.newProp(22, "options", Integer.class, 0);

    MatProp<Color> METALLIC_COLOR = MatUtil
            .newColorProp(38, "metallic.color", Color.BLACK);
    MatProp<Texture> METALLIC_TEXTURE = MatUtil.newTexProp(39, "metallic.tex");
    MatProp<Component> METALLIC_TEX_COMP = MatUtil.newEnumProp(2139301698, "metallic.tex.comp", Component.class, Component.R);
    MatProp<String> METALLIC_TEXCOORD_SET = MatUtil.newProp(-1360005064, "metallic.tex.coord",
            String.class, "uvset");

    MatProp<Color> ROUGHNESS_COLOR = MatUtil
            .newColorProp(33, "roughness.color", Color.BLACK);
    MatProp<Texture> ROUGHNESS_TEXTURE = MatUtil.newTexProp(34, "roughness.tex");
    MatProp<Component> ROUGHNESS_TEX_COMP = MatUtil.newEnumProp(171064114, "roughness.tex.comp", Component.class, Component.R);
    MatProp<String> ROUGHNESS_TEXCOORD_SET = MatUtil.newProp(-1090550910, "roughness.tex.coord",
            String.class, "uvset");

    MatProp<Color> AMBIENT_OCCLUSION_COLOR = MatUtil.newColorProp(43, "ambient_occlusion.color",
            Color.WHITE);
    MatProp<Texture> AMBIENT_OCCLUSION_TEXTURE = MatUtil
            .newTexProp(44, "ambient_occlusion.tex");
    MatProp<Component> AMBIENT_OCCLUSION_TEX_COMP = MatUtil
            .newEnumProp(53797679, "ambient_occlusion.tex.comp", Component.class, Component.R);
    MatProp<String> AMBIENT_OCCLUSION_TEXCOORD_SET = MatUtil
            .newProp(-21808902, "ambient_occlusion.tex.coord", String.class,
                    "uvset");

    MatProp<Color> GLOSSINESS_COLOR = MatUtil
            .newColorProp(49, "glossiness.color", Color.WHITE);
    MatProp<Texture> GLOSSINESS_TEXTURE = MatUtil.newTexProp(50, "glossiness.tex");
    MatProp<Component> GLOSSINESS_TEX_COMP = MatUtil.newEnumProp(1126663139, "glossiness.tex.comp", Component.class, Component.R);
    MatProp<String> GLOSSINESS_TEXCOORD_SET = MatUtil.newProp(-1992377426, "glossiness.tex.coord",
            String.class, "uvset");

    MatProp<Texture> PARALLAX_TEXTURE = MatUtil.newTexProp(55, "parallax.tex");
    MatProp<Component> PARALLAX_TEX_COMP = MatUtil.newEnumProp(1715090157, "parallax.tex.comp", Component.class, Component.R);
    MatProp<String> PARALLAX_TEXCOORD_SET = MatUtil.newProp(144194543, "parallax.tex.coord",
            String.class, "uvset");
    /**
     * The default 0.05 lies inside the allowed range 0 through 0.2.
     */
    MatProp<Double> PARALLAX_SCALE = MatUtil.newProp(59, "parallax.scale", Double.class, 0.05,
            DoubleVR.between(0.0, 0.2));

    MatProp<IMatAttrs.Workflow> WORKFLOW = MatUtil.newEnumProp(48, "workflow", IMatAttrs.Workflow.class, IMatAttrs.Workflow.SPECULAR);

    /**
     * AUTO is the default masking mode.
     */
    MatProp<IMatAttrs.Masking> MASKING = MatUtil.newEnumProp(136530303, "masking", IMatAttrs.Masking.class, IMatAttrs.Masking.AUTO);

    /**
     * The default overlay color has alpha 0, so it is fully transparent.
     */
    MatProp<Color> OVERLAY_COLOR = MatUtil.newColorProp(161126463, "overlay.color", new Color(0, 0, 0, 0));
    MatProp<Texture> OVERLAY_TEXTURE = MatUtil.newTexProp(52666339, "overlay.tex");
    MatProp<String> OVERLAY_TEXCOORD_SET = MatUtil.newProp(1720162363, "overlay.tex.coord",
            String.class, "uvset");
    MatProp<Double> OVERLAY_FADE = MatUtil.newProp(-1433192369, "overlay.fade", Double.class, 1.0);
    /**
     * As with ambient, the default redirect is the channel itself.
     */
    MatProp<MatChannel> OVERLAY_REDIRECT = MatUtil
            .newEnumProp(107426446, "overlay.redirect", MatChannel.class, MatChannel.OVERLAY);
    MatProp<ChannelFadeSrc> OVERLAY_FADE_SOURCE = MatUtil.newEnumProp(-2087535069, "overlay.fade.src", ChannelFadeSrc.class, ChannelFadeSrc.FROM_MATERIAL);

    /**
     * All MatProps.
     */
    List<MatProp<?>> ALL = Arrays.asList(BUMP, BUMP_COMP, BUMP_SCALE, AMBIENT_COLOR,
            AMBIENT_TEXTURE, AMBIENT_TEXCOORD_SET, AMBIENT_FADE, AMBIENT_REDIRECT, DIFFUSE_COLOR,
            DIFFUSE_TEXTURE, DIFFUSE_TEXCOORD_SET, DIFFUSE_FADE, DIFFUSE_FADE_SOURCE, EMISSIVE_COLOR, EMISSIVE_TEXTURE, EMISSIVE_TEXCOORD_SET, EMISSIVE_FADE, NORMAL,
            NORMAL_TEXCOORD_SET, OPACITY_COLOR, OPACITY_TEXTURE, OPACITY_TEX_COMP, OPACITY_TEXCOORD_SET, OPACITY_FADE,
            REFLECTION_COLOR, REFLECTION_TEXTURE, REFLECTION_TEXCOORD_SET, REFLECTION_FADE,
            SPECULAR_COLOR, SPECULAR_TEXTURE, SPECULAR_TEXCOORD_SET, SPECULAR_FADE, SHININESS,
            SHININESS_TEXTURE, SHININESS_TEX_COMP, SHININESS_TEXCOORD_SET, METALLIC_COLOR,
            METALLIC_TEXTURE, METALLIC_TEX_COMP, METALLIC_TEXCOORD_SET, ROUGHNESS_COLOR,
            ROUGHNESS_TEXTURE, ROUGHNESS_TEX_COMP, ROUGHNESS_TEXCOORD_SET, OPTIONS, WORKFLOW,
            MASKING, AMBIENT_OCCLUSION_COLOR, AMBIENT_OCCLUSION_TEXTURE,
            AMBIENT_OCCLUSION_TEX_COMP, AMBIENT_OCCLUSION_TEXCOORD_SET,

            GLOSSINESS_COLOR,

            GLOSSINESS_TEXTURE, GLOSSINESS_TEX_COMP, GLOSSINESS_TEXCOORD_SET,

            PARALLAX_TEXTURE, PARALLAX_TEX_COMP, PARALLAX_TEXCOORD_SET, PARALLAX_SCALE,

            OVERLAY_COLOR, OVERLAY_TEXTURE, OVERLAY_TEXCOORD_SET, OVERLAY_FADE, OVERLAY_REDIRECT, OVERLAY_FADE_SOURCE);

    /**
     * Lookup by key only finds properties listed in ALL, so a new MatProp must also be added
     * there.
     */
    static Map<Object, MatProp<?>> PROP_MAP = IPropertySet.getKeyToPropMap(ALL);

    /**
     * Get the instance of the {@link Texture} descriptor of the specified
     * material channel.
     *
     * @param chnl material channel to get descritpor of its texture.
     * @return {@link Texture} descriptor associated with the texture of the
     * specified material channel.
     */
    default Texture getTexture(MatChannel chnl) {
        // The null check covers only the default branch of getTextureProp, since every listed
        // channel has a texture property.
        IPropertySet.Prop<Texture> prop = getTextureProp(chnl);

        return prop == null ? null : get(prop);
    }

    /**
     * Every MatChannel constant must have a case. An unlisted one reaches default, which throws
     * AssertionError when assertions are enabled and returns null otherwise. A null channel makes
     * the switch throw NullPointerException.
     */
    public static Prop<Texture> getTextureProp(MatChannel chnl) {
        switch (chnl) {
            case AMBIENT:
                return AMBIENT_TEXTURE;
            case BUMP:
                return BUMP;
            case DIFFUSE:
                return DIFFUSE_TEXTURE;
            case EMISSIVE:
                return EMISSIVE_TEXTURE;
            case NORMAL:
                return NORMAL;
            case OPACITY:
                return OPACITY_TEXTURE;
            case REFLECTION:
                return REFLECTION_TEXTURE;
            case SPECULAR:
                return SPECULAR_TEXTURE;
            case SHININESS:
                return SHININESS_TEXTURE;
            case METALLIC:
                return METALLIC_TEXTURE;
            case ROUGHNESS:
                return ROUGHNESS_TEXTURE;
            case GLOSSINESS:
                return GLOSSINESS_TEXTURE;
            case AMBIENT_OCCLUSION:
                return AMBIENT_OCCLUSION_TEXTURE;
            case PARALLAX:
                return PARALLAX_TEXTURE;
            case OVERLAY:
                return OVERLAY_TEXTURE;
            default:
                assert (false);
                return null;
        }
    }

    /**
     * As with getTextureProp, every channel must be listed here, or the default branch asserts or
     * returns null.
     */
    public static MatProp<String> getTexCoordSetProp(MatChannel chnl) {
        switch (chnl) {
            case AMBIENT:
                return AMBIENT_TEXCOORD_SET;
            case BUMP:
                return BUMP_TEXCOORD_SET;
            case DIFFUSE:
                return DIFFUSE_TEXCOORD_SET;
            case EMISSIVE:
                return EMISSIVE_TEXCOORD_SET;
            case NORMAL:
                return NORMAL_TEXCOORD_SET;
            case OPACITY:
                return OPACITY_TEXCOORD_SET;
            case REFLECTION:
                return REFLECTION_TEXCOORD_SET;
            case SPECULAR:
                return SPECULAR_TEXCOORD_SET;
            case SHININESS:
                return SHININESS_TEXCOORD_SET;
            case METALLIC:
                return METALLIC_TEXCOORD_SET;
            case ROUGHNESS:
                return ROUGHNESS_TEXCOORD_SET;
            case GLOSSINESS:
                return GLOSSINESS_TEXCOORD_SET;
            case AMBIENT_OCCLUSION:
                return AMBIENT_OCCLUSION_TEXCOORD_SET;
            case PARALLAX:
                return PARALLAX_TEXCOORD_SET;
            case OVERLAY:
                return OVERLAY_TEXCOORD_SET;
            default:
                assert (false);
                return null;
        }
    }

    /**
     * Get the name of the Texture Coordinate Set (UV set) of the given channel.
     *
     * @param chnl material channel to get the name of its UV set
     * @return the name of the UV set
     */
    default String getTexCoordSet(MatChannel chnl) {
        MatProp<String> prop = getTexCoordSetProp(chnl);

        return prop == null ? null : get(prop);
    }

    /**
     * Get the data component specific to the given channel.
     *
     * @param chnl material channel from which to get the data component
     * @return the name of the data component currently specified, or null if no component is
     * relevant to this channel
     */
    default Component getTexComp(MatChannel chnl) {
        IPropertySet.Prop<Component> p = getCompProp(chnl);
        // Channels without a component property yield null rather than a default component.
        return p == null ? null : get(p);
    }

    /**
     * Returning null marks channels whose texture is used as a full color. isSingleCompChannel and
     * getValue depend on exactly which channels return non-null here.
     */
    public static Prop<Component> getCompProp(MatChannel chnl) {
        switch (chnl) {
            case AMBIENT:
            case DIFFUSE:
            case EMISSIVE:
            case NORMAL:
            case REFLECTION:
            case SPECULAR:
            case OVERLAY:
                return null;
            case BUMP:
                return BUMP_COMP;
            case OPACITY:
                return OPACITY_TEX_COMP;
            case SHININESS:
                return SHININESS_TEX_COMP;
            case METALLIC:
                return METALLIC_TEX_COMP;
            case ROUGHNESS:
                return ROUGHNESS_TEX_COMP;
            case GLOSSINESS:
                return GLOSSINESS_TEX_COMP;
            case AMBIENT_OCCLUSION:
                return AMBIENT_OCCLUSION_TEX_COMP;
            case PARALLAX:
                return PARALLAX_TEX_COMP;
            default:
                assert (false);
                return null;
        }
    }

    /**
     * Whether the given material channel can have a texture component selected, and
     * therefore does not correspond to a color property.
     *
     * @param chnl material channel to check about component selector
     * @return true if it can select a component; false if it behaves like a pure RGB color
     */
    static boolean isSingleCompChannel(MatChannel chnl) {
        return getCompProp(chnl) != null;
    }

    /**
     * Get the color value of the given material channel.
     *
     * @param chnl material channel to get the color value from
     * @return the color value
     */
    default Color getColor(MatChannel chnl) {
        IPropertySet.Prop<Color> prop = getColorProp(chnl);

        return prop == null ? null : get(prop);
    }

    /**
     * BUMP, NORMAL, SHININESS and PARALLAX have no color. isTexOnly and getColor rely on these
     * nulls.
     */
    public static Prop<Color> getColorProp(MatChannel chnl) {
        switch (chnl) {
            case AMBIENT:
                return AMBIENT_COLOR;
            case BUMP:
                return null;
            case DIFFUSE:
                return DIFFUSE_COLOR;
            case EMISSIVE:
                return EMISSIVE_COLOR;
            case NORMAL:
                return null;
            case OPACITY:
                return OPACITY_COLOR;
            case REFLECTION:
                return REFLECTION_COLOR;
            case SPECULAR:
                return SPECULAR_COLOR;
            case SHININESS:
                return null;
            case METALLIC:
                return METALLIC_COLOR;
            case ROUGHNESS:
                return ROUGHNESS_COLOR;
            case GLOSSINESS:
                return GLOSSINESS_COLOR;
            case AMBIENT_OCCLUSION:
                return AMBIENT_OCCLUSION_COLOR;
            case PARALLAX:
                return null;
            case OVERLAY:
                return OVERLAY_COLOR;
            default:
                assert (false);
                return null;
        }
    }

    /**
     * Get the fade value for the given material channel.
     *
     * @param chnl material channel to get the fade value
     * @return the scalar fade value, or 1.0 if the channel has no fade
     */
    default double getFade(MatChannel chnl) {
        IPropertySet.Prop<Double> prop = getFadeProp(chnl);

        return prop == null ? 1.0 : get(prop);
    }

    /**
     * Channels without a fade property return null, which getFade turns into 1.0, meaning full
     * strength.
     */
    public static Prop<Double> getFadeProp(MatChannel chnl) {
        switch (chnl) {
            case AMBIENT:
                return AMBIENT_FADE;
            case BUMP:
            case NORMAL:
            case SHININESS:
            case METALLIC:
            case ROUGHNESS:
            case GLOSSINESS:
            case AMBIENT_OCCLUSION:
            case PARALLAX:
                return null;
            case DIFFUSE:
                return DIFFUSE_FADE;
            case EMISSIVE:
                return EMISSIVE_FADE;
            case OPACITY:
                return OPACITY_FADE;
            case REFLECTION:
                return REFLECTION_FADE;
            case SPECULAR:
                return SPECULAR_FADE;
            case OVERLAY:
                return OVERLAY_FADE;
            default:
                assert (false);
                return null;
        }
    }

    /**
     * Get the channel to physically redirect this material channel to.
     *
     * @param chnl material channel that could potentially be redirected
     * @return the physical channel redirected to, or the same as the input channel if not
     * redirected
     */
    default MatChannel getRedirect(MatChannel chnl) {
        // Only AMBIENT and OVERLAY read a redirect property. This list must match canRedirect.
        switch (chnl) {
            case AMBIENT:
                return get(AMBIENT_REDIRECT);
            case OVERLAY:
                return get(OVERLAY_REDIRECT);
            default:
                return chnl;
        }
    }

    /**
     * Whether a redirection is supported for the given material channel.
     *
     * @param chnl material channel to check if redirection is supported.
     * @return true if the redirection of the specified channel is supported; false otherwise
     */
    static boolean canRedirect(MatChannel chnl) {
        // This must list the same channels as getRedirect, which reads a redirect property only
        // for AMBIENT and OVERLAY.
        switch (chnl) {
            case AMBIENT:
                return true;
            case OVERLAY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Where the source of the channel fade value is.
     *
     * @param chnl channel
     * @return the source of the channel fade value
     */
    default ChannelFadeSrc getFadeSource(MatChannel chnl) {
        // Only DIFFUSE and OVERLAY store a fade source. Every other channel reports FROM_MATERIAL,
        // which matches isNonMaterialFadeSourceSupported.
        switch (chnl) {
            case DIFFUSE:
                return get(DIFFUSE_FADE_SOURCE);
            case OVERLAY:
                return get(OVERLAY_FADE_SOURCE);
            default:
                return ChannelFadeSrc.FROM_MATERIAL;
        }
    }

    /**
     * Whether a channel fade value source other than
     * {@link ChannelFadeSrc#FROM_MATERIAL} is supported for the given material channel.
     *
     * @param chnl material channel to check its channel fade value source
     * @return whether the channel fade value source is supported.
     */
    static boolean isNonMaterialFadeSourceSupported(MatChannel chnl) {
        // This must stay in step with getFadeSource, which reads a stored source only for DIFFUSE
        // and OVERLAY.
        switch (chnl) {
            case DIFFUSE:
                return true;
            case OVERLAY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Get a shader on/off switch for the given material channel.
     *
     * @param chnl material channel to get the switch
     * @return the switch
     */
    default double getValue(MatChannel chnl) {
        // Only single-component channels yield a value. DIFFUSE and other color-only channels
        // return 0.0 even though they have a color. A scalar property is preferred over the color,
        // and for a color only the red channel is used, normalised to 0..1.
        if (IMatAttrs.isSingleCompChannel(chnl)) {
            IPropertySet.Prop<Double> dprop = IMatAttrs.getDoubleProp(chnl);
            if (dprop != null) {
                return get(dprop);
            }
            IPropertySet.Prop<Color> cprop = IMatAttrs.getColorProp(chnl);
            if (cprop != null) {
                // The cast to double comes before the division; with int arithmetic a red value
                // such as 51 / 255 would give 0 instead of 0.2.
                return (double) get(cprop).getRed() / 0xFF;
            }
        }

        return 0.0;
    }

    /**
     * Whether a texture does not need a base color or on/off switch.
     *
     * @param chnl material channel to check if it needs a base color or on/off switch.
     * @return true if only a texture is allowed; otherwise, there is also a base color or on/off
     * switch
     */
    static boolean isTexOnly(MatChannel chnl) {
        // BUMP, NORMAL and PARALLAX are texture-only. SHININESS is not, because it has a scalar
        // property even though it has no color.
        return getDoubleProp(chnl) == null && getColorProp(chnl) == null;
    }

    /**
     * Get the shader switch value property of the given material channel.
     *
     * @param chnl material channel to get the shader switch value property
     * @return the shader switch value
     */
    public static Prop<Double> getDoubleProp(MatChannel chnl) {
        // SHININESS is the only channel with a scalar switch, which lets getValue read it directly
        // instead of through a color.
        switch (chnl) {
            case SHININESS:
                return IMatAttrs.SHININESS;
            default:
                return null;
        }
    }

    /**
     * Get the type of workflow that represents the properties of the material.
     *
     * @return the type of workflow
     */
    default IMatAttrs.Workflow getWorkflow() {
        return get(WORKFLOW);
    }

    /**
     * Get the bit set of the material options (the OPT_* flags).
     *
     * @return the bit set of the material options.
     */
    default int getOptions() {
        return get(OPTIONS);
    }

    /**
     * Load properties view from XML.
     *
     * @param props     properties
     * @param imgLoader function to load an image
     * @return resulting property view
     */
    static IMatAttrs load(TeciProps props, Function<String, IImage> imgLoader) {
        List<Object> vals = new ArrayList<>();

        // The list alternates property and value, which is the layout the MatAttrs constructor
        // takes here. Every settable property is added, even when its value equals the default.
        for (MatProp<?> prop : MatAttrs.getSettableProps()) {
            vals.add(prop);
            vals.add(prop.load(props, imgLoader));
        }

        XmlVersion ver = XmlVersion.parse(props.getInt(PROP_XML_VERSION));

        MatAttrs result = new MatAttrs(vals);

        // Files older than V001, including any version number parse did not recognise, are
        // converted by TeciIO.resolvePre16MatAttrs after the plain values are read.
        if (ver.ordinal() < XmlVersion.V001.ordinal()) {
            result = TeciIO.resolvePre16MatAttrs(result);
        }

        return result;
    }

    /**
     * Save properties view to XML.
     *
     * @param props    properties
     * @param imgSaver function to save an image and return its name
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    default public void save(TeciProps props, Function<IImage, String> imgSaver) {
        // setIfNotDefault compares against the property default, which is V000 (ordinal 0). The
        // current version is V001 (ordinal 1), so the key is written; if the current version were
        // V000, the key would be left out.
        props.setIfNotDefault(PROP_XML_VERSION, XmlVersion.curr().ordinal());

        for (MatProp prop : MatAttrs.getSettableProps()) {
            // Raw types are needed because get(prop) yields the value as Object, and saving it
            // requires the property's own type parameter.
            prop.save(props, imgSaver, get(prop));
        }
    }

    /**
     * Generate a JSON object for this properties view (a data set, only the properties that have
     * values explicitly defined).
     *
     * @param imgSaver function to save an image and return its name
     * @return JSON object
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    default JSONObject toJson(Function<IImage, String> imgSaver) {
        JSONObject result = new JSONObject();

        // The version is always written, even though the current JSON version V000 equals the
        // default.
        result.put(PROP_JSON_VERSION.key, JsonVersion.curr().ordinal());

        for (MatProp prop : MatAttrs.getSettableProps()) {
            // Only explicitly defined properties are written. A property's serializer may also
            // return an empty Optional, which omits its key.
            if (!isDefined(prop)) {
                continue;
            }

            // The value is read through get, so the serializer receives the stored value rather
            // than the property default.
            Optional<Object> jval = prop.toJson(imgSaver, get(prop));
            if (jval.isPresent()) {
                result.put(prop.strKey, jval.get());
            }
        }

        return result;
    }

    /**
     * Create a property view from a JSON object and the images it referrs to.
     *
     * @param jobj      JSON object
     * @param imgLoader function to load an image by its given name
     * @return properties view decoded from the JSON object and loaded images
     */
    static MatAttrs fromJson(JSONObject jobj, Function<String, IImage> imgLoader) {
        // A missing version key is read as V000. The stored value must be a Number or the cast
        // throws ClassCastException.
        int iversion = jobj.containsKey(PROP_JSON_VERSION.key)
                ? ((Number) jobj.get(PROP_JSON_VERSION.key)).intValue()
                : JsonVersion.V000.ordinal();
        JsonVersion version = JsonVersion.parse(iversion);

        List<Object> vals = new ArrayList<>();

        for (MatProp<?> prop : MatAttrs.getSettableProps()) {
            // Keys absent from the JSON are left out of the list passed to MatAttrs, unlike load,
            // which lists every settable property.
            if (!jobj.containsKey(prop.strKey)) {
                continue;
            }

            vals.add(prop);
            Object jval = jobj.get(prop.strKey);
            vals.add(prop.fromJson(version, jval, imgLoader));
        }

        return new MatAttrs(vals);
    }

    /**
     * Return copy of this set with every referenced image replaced by the image the given
     * function maps it to.
     *
     * @param dirMapper function that saves an image and returns the image to reference instead.
     * @return the new IMatAttrs referencing the mapped images.
     */
    IMatAttrs saveImagesTo(Function<IImage, IImage> dirMapper);

    /**
     * Return copy of this set with all images saved (to a file) to the specified directory,
     * mapping all referenced images to their new files.
     *
     * @param dir the directory.
     * @return the new IMatAttrs with images saved to the given directory, and mapping of referenced
     * images to their new files.
     */
    default IMatAttrs saveImagesTo(File dir) {
        // Each image is written to the directory and then reloaded from its absolute path, so the
        // copy references the written file. If reloading yields null, the original image is kept,
        // so the mapper never replaces a non-null image with null.
        return saveImagesTo(img -> {
            final String imgName = TeciGeomWriter.writeImage(dir, img.getFilename(), img);
            final File imgPath = new File(dir, imgName);
            final IImage result = ImageManager.getImage(imgPath.getAbsolutePath(), 3, 0);
            return result != null ? result : img;
        });
    }

    /**
     * Return the list of all uvsets referenced by materials textures.
     * Only the uv set that are actually used by at least one texture of at least one materials are returned.
     *
     * @return the list of all uvsets referenced by materials textures.
     */
    default Set<String> getUVSets() {
        return MatUtil.getUVSets(this);
    }

    /**
     * A material property together with its XML and JSON serialization.
     */
    public class MatProp<T> extends IPropertySet.Prop<T> {

        /**
         * String key with which this property is associated in XML / JSON.
         */
        public final String strKey;
        /**
         * Class type of the stored property.
         */
        public final Class<T> type;
        /**
         * saver of the stored property to XML.
         */
        public final TriConsumer<TeciProps, Function<IImage, String>, T> xmlSaver;
        /**
         * loader of the stored property from XML.
         */
        public final BiFunction<TeciProps, Function<String, IImage>, T> xmlLoader;
        /**
         * saver of the stored property to JSON.
         */
        public final BiFunction<Function<IImage, String>, T, Optional<Object>> toJson;
        /**
         * loader of the stored property from JSON.
         */
        public final TriFunction<JsonVersion, Object, Function<String, IImage>, T> fromJson;

        /**
         * Range of valid values.
         */
        public final ValueRange<T> range;

        /**
         * Create material property.
         *
         * @param key       property key.
         * @param strKey    string key used in XML / JSON.
         * @param type      property type.
         * @param defVal    default value of the stored property.
         * @param range     range of valid values.
         * @param xmlSaver  saver to XML.
         * @param xmlLoader loader from XML.
         * @param toJson    saver to JSON.
         * @param fromJson  loader from JSON.
         */
        public MatProp(Object key, String strKey, Class<T> type, T defVal,
                       ValueRange<T> range,
                       TriConsumer<TeciProps, Function<IImage, String>, T> xmlSaver,
                       BiFunction<TeciProps, Function<String, IImage>, T> xmlLoader,
                       BiFunction<Function<IImage, String>, T, Optional<Object>> toJson,
                       TriFunction<JsonVersion, Object, Function<String, IImage>, T> fromJson) {
            // key is the lookup key used by the property set and PROP_MAP, while strKey is the
            // name used in XML and JSON.
            super(key, defVal);

            this.strKey = strKey;
            this.type = type;
            this.range = range;
            this.xmlSaver = xmlSaver;
            this.xmlLoader = xmlLoader;
            this.toJson = toJson;
            this.fromJson = fromJson;
        }

        /**
         * Restore the stored property from XML.
         *
         * @param props     collection of properties data.
         * @param imgLoader function to load an image.
         * @return the current value of the stored property.
         */
        public T load(TeciProps props, Function<String, IImage> imgLoader) {
            return xmlLoader.apply(props, imgLoader);
        }

        /**
         * Save the stored property to XML.
         *
         * @param props    collection of properties data.
         * @param imgSaver function to save an image and return its name
         * @param val      property value.
         */
        public void save(TeciProps props, Function<IImage, String> imgSaver, T val) {
            xmlSaver.accept(props, imgSaver, val);
        }

        /**
         * Restore the stored property from JSON.
         *
         * @param version   JSON version.
         * @param json      collection of properties data.
         * @param imgLoader function to load an image.
         * @return the current value of the stored property.
         */
        public T fromJson(JsonVersion version, Object json, Function<String, IImage> imgLoader) {
            // The JSON version is handed to each loader so it can read older encodings of its
            // value.
            return fromJson.apply(version, json, imgLoader);
        }

        /**
         * Value to JSON object, with the images saved via the given function.
         *
         * @param imgSaver function to save an image and return its name
         * @return JSON object representing the value, with images stored according to {@code imgSaver}
         */
        public Optional<Object> toJson(Function<IImage, String> imgSaver, T val) {
            // An empty Optional tells toJson on IMatAttrs to omit this property.
            return toJson.apply(imgSaver, val);
        }

        @Override
        public String toString() {
            // The string key is returned so properties print under the name used in XML and JSON.
            return strKey;
        }
    }

    /**
     * Get the combined alpha from the Diffuse and Opacity materials.
     *
     * @return combined alpha
     */
    default int getAlphaFromDiffuseAndOpacity() {
        Color d = getColor(MatChannel.DIFFUSE);
        Color o = getColor(MatChannel.OPACITY);
        // Multiplying before dividing keeps precision: alpha 255 with opacity red 128 gives 255 *
        // 128 / 255 = 128, whereas dividing first would give 255 * 0 = 0. The int division
        // truncates the result.
        return d.getAlpha() * o.getRed() / 0xFF;
    }

    /**
     * Get the diffuse color value with alpha from the opacity.
     *
     * @return the color value
     */
    default Color getDiffuseColorWithOpacity() {
        Color c = getColor(MatChannel.DIFFUSE);
        // A missing diffuse color is passed through as null and the opacity is not consulted.
        if (c == null) {
            return c;
        }
        Color opac = getColor(MatChannel.OPACITY);
        // The opacity red channel scales the diffuse alpha. Alpha 200 with opacity red 255 stays
        // 200, and opacity red 0 gives alpha 0.
        int a = c.getAlpha() * opac.getRed() / 0xFF;
        // The same instance is returned when the alpha is unchanged, so the default white opacity
        // costs no new Color.
        if (a == c.getAlpha()) {
            return c;
        }
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    /**
     * Determine if the material has at least one texture assigned to any channel.
     *
     * @return true if at least one texture is used by the material.
     */
    default boolean hasTexture() {
        // This checks every MatChannel constant, so getTextureProp must cover all of them.
        return Stream.of(MatChannel.values()).anyMatch(chnl -> getTexture(chnl) != null);
    }

    /**
     * Get the name of the (first one found) uv set used by the material.
     * if none are used the null value is returned, the diffuse texture find is prioritized.
     *
     * @return the name of a the uvset used otherwise null.
     */
    default String getUVSet() {
        // The diffuse texture wins even when its uvSet is null; only without a diffuse texture are
        // the other channels searched, in MatChannel declaration order.
        Texture diffTex = getTexture(MatChannel.DIFFUSE);
        if (diffTex != null) {
            return diffTex.uvSet;
        }

        return Stream.of(MatChannel.values())
                .map(chnl -> getTexture(chnl))
                .filter(tex -> tex != null)
                .map(tex -> tex.uvSet)
                .findFirst()
                .orElse(null);
    }

    /**
     * Determine if the channel need a texture coordinate.
     *
     * @param chnl       The channel information (not necessarily in the context of this material, but should generally be).
     * @param redirected Whether to follow the channel's redirection. If {@code true},
     *                   {@link #getRedirect(MatChannel)} is queried before determining whether a
     *                   texture coordinate is needed for the possibly-redirected channel.
     * @return whether any parts of the channel need the texture coordinate, such as for either the fade or
     * the texture.
     */
    default boolean isTexCoordNeeded(MatChannel chnl, boolean redirected) {
        // The redirect is resolved first, so both the fade and the texture are read from the
        // target channel. A fade of 0 means the texture does not need coordinates.
        if (redirected) {
            chnl = getRedirect(chnl);
        }
        double fade = getFade(chnl);
        if (fade != 0 && getTexture(chnl) != null) {
            return true;
        }

        // no fade source is currently treated as custom
        Predicate<ChannelFadeSrc> isCustom = src -> false;
        if (fade != 1
            && isCustom.test(getFadeSource(chnl))) {
            return true;
        }

        // With the predicate above always false, the method returns true only when the fade is
        // non-zero and a texture is present.
        return false;
    }
}
