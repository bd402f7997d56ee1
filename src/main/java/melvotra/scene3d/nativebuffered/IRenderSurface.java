/*
 * Contract for a render surface, plus the value types it reports: version triples, GL and GLSL
 * version details, context profile, adapter vendor and tested surface preferences. Ordinals
 * matter, because ARenderSurface exchanges Adapter, Profile and YesNoAuto values as ints.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.geom.AffineTransform;

import melvotra.Intl;
import melvotra.util.IPropertySet;
import melvotra.util.Keyable;

public interface IRenderSurface extends Keyable {

	public static enum YesNoAuto {
		NO, YES, AUTO;
	}

	public static enum Adapter {
		AMD, NVIDIA, INTEL, UNKNOWN;
	}

	public static class Version implements Comparable<Version> {
		public final int major, minor, release;
		public Version(int major, int minor, int release) {
			this.major = major;
			this.minor = minor;
			this.release = release;
		}
		public Version() { this(1, 1, 0); }
		/**
		 * Only major and minor are compared and release is ignored, so 4.6.0 and 4.6.5 compare as
		 * equal.
		 */
		@Override public int compareTo(Version v) {
			int majComp = Integer.compare(major, v.major);
			if (majComp != 0) {
				return majComp;
			}
			return Integer.compare(minor, v.minor);
		}
		@Override public String toString() {
			return String.format("%d.%d.%d", major, minor, release);
		}
	}

	public static class VersionInfo {
		public final String versionStr;
		public final Version version;
		public final String vendorVer;
		public VersionInfo(String versionStr, Version version, String vendorVer) {
			this.versionStr = versionStr;
			this.version = version;
			this.vendorVer = vendorVer;
		}
		public VersionInfo() {
		    this("", new Version(), "");
		}
	}

	static enum Profile {
		/**
		 * Display names come from Intl and are resolved once, when the enum is first loaded.
		 */
		UNDEFINED(Intl.intl("undefined")),
		CORE(Intl.intl("core")),
		COMPATIBILITY(Intl.intl("compatibility"));
		public final String translatedName;
		Profile(String tname) {
			translatedName = tname;
		}
	}

	static record OpenGLInfo(String vendor, String renderer, VersionInfo version, VersionInfo glslVersion, Version supportedVersion, int build, Profile profile, boolean forward, boolean debug, boolean validateShaders) {
		public OpenGLInfo() {
		    // Empty info: blank strings, version infos at 1.1.0, a supported version of 1.0.0,
		    // build -1 and an undefined profile.
		    this("", "", new VersionInfo(), new VersionInfo(), new Version(1, 0, 0), -1, Profile.UNDEFINED, false, false, false);
        }
	};

	/**
	 * Keys are Integers, which ARenderSurface.setProp requires before it sends a property.
	 * Compression defaults to AUTO and anisotropy to 16.
	 */
	static IPropertySet.Prop<YesNoAuto> PROP_COMPRESS_SIZE4 = new IPropertySet.Prop<YesNoAuto>(633075, YesNoAuto.AUTO);
	static IPropertySet.Prop<Double> PROP_MAX_TEXTURE_ANISOTROPY = new IPropertySet.Prop<Double>(717615, 16d);

	public void setSize(int width, int height);

	public int getWidth();

	public int getHeight();

	public AffineTransform getUiScaleTransform();

	/**
	 * Sets the root panel that defines the rendering content.
	 */
	public void setRootPanel(RenderPanel rootPanel);

	public RenderPanel getRootPanel();

	public void updateLayout();

	public void repaint();

	public void pauseRender();

	public void render();

	public void render(Viewport clippingVP);

	public void resumeRender();

	public void resumeRender(boolean render);

	public <T> void setProp(IPropertySet.Prop<T> prop, T value);

	public OpenGLInfo getOpenGLInfo();

	/**
	 * Joins the vendor and the renderer with a space. Each call costs a full getOpenGLInfo query.
	 */
	default String getRenderID() {
		OpenGLInfo info = getOpenGLInfo();
		return info.vendor + " " + info.renderer;
	}

	public Adapter getAdapter();

	public SurfPrefs testRenderPrefs();

	public static class SurfPrefs {
		/**
		 * NaN and -1 mark values that a test has not filled in.
		 */
		public double anisotropicFiltering = Double.NaN;
		public int multisamples = -1;
	}

}
