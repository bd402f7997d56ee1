/*
 * Render surface whose state lives in a native object: most methods forward a call through
 * Native.manager, named by a Methods constant, and read any reply from the returned stream. Render
 * requests pass through an embedded ARenderCounter, which handles pausing and resuming and calls
 * the subclass's forceRender with either a clipping viewport or a full-surface one. Only the frame
 * timer is kept purely on the Java side.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.util.function.Supplier;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.FPSTimer;
import melvotra.util.IPropertySet;

public abstract class ARenderSurface extends ANativeObject implements IRenderSurface {

    private static final long serialVersionUID = -2846980483762349420L;
    private enum Methods {
        updateLayout,
        setRootPanel,
        getRootPanel,
        setSize,
        getSize,
        setProp,
        getOpenGLInfo,
        getAdapter,
        testRenderPrefs
    };

    private final static AffineTransform IDENTITY = new AffineTransform();
    private final FPSTimer d_fpsTimer = new FPSTimer();

    /**
     * Bridges the counter back to this surface. The full viewport spans from the origin to the
     * current size, and getWidth and getHeight each call getSize, so building it costs two native
     * size reads.
     */
    private final ARenderCounter d_renderCounter = new ARenderCounter() {
		@Override protected void forceRender(Viewport vp) {
			ARenderSurface.this.forceRender(vp);
		}
		
		@Override protected Viewport getFullVP() {
			return new Viewport(0, 0, getWidth(), getHeight());
		}
	};

    protected abstract void forceRender(Viewport clippingVP);

    /**
     * Fresh surfaces get a new RenderPanel as root straight away; the key/pointer constructor
     * below creates none.
     */
    public ARenderSurface() {
        super();
        RenderPanel panel = new RenderPanel();
        setRootPanel(panel);
    }

    protected ARenderSurface(Integer key, long cptr) {
		super(key, cptr);
	}

    @Override public Class resolveNativeClass() {
		return ARenderSurface.class;
	}

	private void exec(Methods method, Object ... args) {
        Native.manager.execMethod(ARenderSurface.class, this, method, args);
    }

    @Override public void setRootPanel(RenderPanel rootPanel) {
        exec(Methods.setRootPanel, rootPanel);
    }

    @Override public RenderPanel getRootPanel() {
        return Native.manager.execGet(ARenderSurface.class, this, Methods.getRootPanel, RenderPanel.class);
    }

    @Override public void updateLayout() {
        exec(Methods.updateLayout);
    }

    @Override
    public void setSize(int width, int height) {
        exec(Methods.setSize, width, height);
    }

    @Override
    public int getWidth() {
        return getSize().width;
    }

    @Override
    public int getHeight() {
        return getSize().height;
    }

    public Dimension getSize() {
        // Nothing is cached: each call reads the size back from the native object through
        // nb3dUtil.readDimension.
        return Native.manager.exec(ARenderSurface.class, this, Methods.getSize, nb3dUtil::readDimension);
    }

    @Override
    public AffineTransform getUiScaleTransform() {
        return IDENTITY;
    }

    public FPSTimer getFPSTimer() {
    	return d_fpsTimer;
    }

    @Override
    public void pauseRender() {
    	d_renderCounter.pauseRender();
    }

    @Override
    public void render() {
    	d_renderCounter.render();
    }

    @Override
    public void render(Viewport clippingVP) {
    	d_renderCounter.render(clippingVP);
    }

    @Override
    public void resumeRender() {
    	d_renderCounter.resumeRender();
    }

    @Override
    public void resumeRender(boolean render) {
    	d_renderCounter.resumeRender(render);
    }

    @Override
    public <T> void setProp(IPropertySet.Prop<T> prop, T value) {
        // Only properties with Integer keys can be sent; any other key is silently ignored.
        if (!(prop.key instanceof Integer)) {
            return;
        }
        Object v = value;
        // Enum values are sent by ordinal: NO is 0, YES 1, AUTO 2. The check is by identity, so
        // only this exact Prop constant is converted and every other value passes through
        // unchanged.
        if (prop == IRenderSurface.PROP_COMPRESS_SIZE4) {
            v = ((IRenderSurface.YesNoAuto) value).ordinal();
        }
        exec(Methods.setProp, prop.key, v);
    }

    @Override
	public OpenGLInfo getOpenGLInfo() {
        // The write buffer stays locked across the request, the flush and every read, so the whole
        // exchange forms one unit; it is unlocked only after the last value has been read.
        Native.manager.lockWriteBuffer();
        Native.manager.execMethod(ARenderSurface.class, this, Methods.getOpenGLInfo);
        Native.manager.flush();
        // Replies are read strictly in this order: vendor, renderer, GL version info, GLSL version
        // info, supported version, build, profile ordinal, then the forward, debug and
        // shader-validation flags. Moving any read shifts every later one.
        String vendor       = Native.manager.readString();
        String renderer     = Native.manager.readString();
        Supplier<Version> readVersionOnly = () -> {
            int major = Native.manager.readInt();
            int minor = Native.manager.readInt();
            int release = Native.manager.readInt();
            return new Version(major, minor, release);
        };
        // A version info is a version string, three ints for major, minor and release, then a
        // vendor-specific string.
        Supplier<VersionInfo> readVersion = () -> {
            String vstr = Native.manager.readString();
            Version version = readVersionOnly.get();
            String vendorVer = Native.manager.readString();
            return new VersionInfo(vstr, version, vendorVer);
        };
        VersionInfo  version    =  readVersion.get();
        VersionInfo  glslVersion = readVersion.get();
        Version      supportedVersion = readVersionOnly.get();
        int          build      =  Native.manager.readInt();
        // The int indexes Profile.values(), so only 0 to 2 are valid; any other value throws
        // ArrayIndexOutOfBoundsException.
        Profile      profile    = Profile.values()[Native.manager.readInt()];
        boolean      forward    = Native.manager.readBoolean();
        boolean      debug      = Native.manager.readBoolean();
        boolean      shaderValidation = Native.manager.readBoolean();
        OpenGLInfo di = new OpenGLInfo(vendor, renderer, version, glslVersion, supportedVersion, build, profile, forward, debug, shaderValidation);
        Native.manager.unlockWriteBuffer();
        return di;
    }

	@Override
	public Adapter getAdapter() {
        int ival = Native.manager.execGet(ARenderSurface.class, this, Methods.getAdapter, Integer.class);
        // Same ordinal mapping as the profile: 0 is AMD through 3 UNKNOWN, so the order of the
        // enum constants matters.
        return Adapter.values()[ival];
    }

	@Override
	public SurfPrefs testRenderPrefs() {
    	// The reply holds the anisotropic filtering as a float, widened to double in SurfPrefs,
    	// followed by the multisample count.
    	return Native.manager.exec(ARenderSurface.class, this, Methods.testRenderPrefs, nm -> {
    		SurfPrefs prefs = new SurfPrefs();
    		prefs.anisotropicFiltering = nm.readFloat();
    		prefs.multisamples = nm.readInt();
    		return prefs;
    	});
    }

}
