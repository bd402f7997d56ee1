package melvotra.scene3d.nativebuffered;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import melvotra.io.nativexfer.Native;
import melvotra.util.IPropertySet;

/**
 * Swing Canvas which supports OpenGL rendering<br>
 * Notes
 * <ul>
 * <li><b>Renderer thread:</b> Rendering occurs exclusively on the Swing Event Dispatch Thread.</li>
 * <li><b>sharing:</b> resources can be shared between RenderSurfaces</li>
 * </ul>
 *
 */
public class RenderComponent extends Canvas implements IConcreteRenderSurface
{
    /**
     * OpenGL context requirements
     *
     * @param minVersion       minimum version, actualy value may be greater
     * @param profile          null or Profile.UNDEFINED == any
     * @param forward          use forward compatible context
     * @param debug            use debug context
     * @param validateShaders  reject shaders that do not compile or fail verification
     */
    public record ContextRequest(Version minVersion, Profile profile, boolean forward, boolean debug, boolean validateShaders)
    {
        /** */
        public ContextRequest(Version minVersion)
        {
            // Defaults to any profile, with no forward-compatible, debug or shader-validation
            // flags.
            this(minVersion, Profile.UNDEFINED, false, false, false);
        }
    }

    private static final long serialVersionUID = -2011216171361262688L;
    private boolean                         d_nativeSurfaceAttempted = false;
    private boolean                         d_canRender = false;
    private Exception                       d_resourceFailure = null;
    private final ContextRequest            d_cprops;
    private final SurfaceProps              d_props;
    private BiConsumer<RenderWindow,Viewport>   d_renderer;
    private final RenderWindow              d_helperSurface;
    private final Painter                   d_painter;
    private final List<Consumer<RenderComponent>> d_resourceInitListeners;
    private final ARenderCounter                  d_renderCounter = new ARenderCounter()
    {
        // The counter decides when a render actually runs, and always targets the full surface in
        // device pixels.
        @Override protected void forceRender(Viewport vp) { RenderComponent.this.forceRender(vp); }
        @Override protected Viewport getFullVP() {
            Dimension scaledBounds = getScaledBounds();
            return new Viewport(0, 0, scaledBounds.width, scaledBounds.height);
        }
    };

    private native void lock(int key);
    private native void unlock(int key);
    private native boolean initResources(int key, int shareKey, int compType, int multisamples, int nSurfs, int[] nColorBits, int nAccumBitPlanes, int[] nAccumColorBits, int nDepthBits, int nStencilBits, int majorVersion, int minorVersion, int profile, boolean forward, boolean debug, boolean validateShaders) throws Exception;
    private native void freeResources(int key);

    private void lock()
    {
        Native.invokeAndWait(new Runnable()
        {
            @Override public void run() { lock(getKey()); }
        });
    }

    private void unlock()
    {
        Native.invokeAndWait(new Runnable()
        {
            @Override public void run() { unlock(getKey()); }
        });
    }

    private void freeResources()
    {
        Native.invokeAndWait(new Runnable()
        {
            @Override public void run() { freeResources(getKey()); }
        });
    }

    /**
     * Runs the native init on the native thread. A checked exception from initResources comes back
     * to the caller as itself, not wrapped.
     */
    private void initResources(IRenderSurface s) throws Exception
    {
        try
        {
            Native.invokeAndWaitThrowable(() ->
            {
                // A key of 0 asks for a context with no sharing.
                int     shareKey = (s == null) ? 0 : s.getKey();
                SurfaceProps    p  = d_props;
                ContextRequest  cp = d_cprops;
                try
                {
                    initResources(getKey(), shareKey, p.compType.ordinal(), p.multisamples, p.nSurfs, p.nColorBits, p.nAccumBitPlanes, p.nAccumColorBits, p.nDepthBits, p.nStencilBits, cp.minVersion.major, cp.minVersion.minor, cp.profile.ordinal(), cp.forward, cp.debug, cp.validateShaders);
                }
                catch (Exception e)
                {
                    // The lambda cannot throw checked exceptions, so they travel wrapped in a
                    // RuntimeException and are unwrapped below.
                    if (e instanceof RuntimeException re) throw re;
                    throw new RuntimeException(e);
                }
            });
        }
        catch (ExecutionException e)
        {
            if (e.getCause() instanceof RuntimeException exc)
            {
                // A wrapped checked exception is rethrown as the original. A bare RuntimeException
                // is rethrown unchanged. A non-Exception cause, such as an Error, is wrapped in a
                // new Exception.
                if (exc.getCause() instanceof Exception root) throw root;
                if (exc.getCause() == null) throw exc;
                throw new Exception(exc.getCause());
            }
            else if (e.getCause() != null) throw new Exception(e.getCause());
            throw e;
        }
    }

    /**
     * Create RenderSurface with specified properties
     * <b>Note:</b> Rendering methods must be called from Swing EDT
     *
     * @param contextRequest    OpenGL context request
     * @param surfaceProps      surface rendering property request
     */
    public RenderComponent(ContextRequest contextRequest, SurfaceProps surfaceProps)
    {
        this(contextRequest, surfaceProps, null);
    }

    /**
     * Constructor<br>
     * <b>Note:</b> Rendering methods must be called from Swing EDT
     *
     * @param props             surface properties
     * @param sharingSurface    surface to share resources with, null allowed
     */
    public RenderComponent(SurfaceProps props, IRenderSurface sharingSurface)
    {
        // The context request is copied from the sharing surface so both contexts have the same
        // version and profile.
        this(getContextRequestFromSurfaceProps(sharingSurface), props, sharingSurface);
    }

    private static ContextRequest getContextRequestFromSurfaceProps(IRenderSurface surface)
    {
        if (surface == null)
        {
            // A null surface trips the assertion. With assertions off, it falls back to a 3.3
            // request with defaults.
            assert(false);
            return new ContextRequest(new Version(3,3,0));
        }
        OpenGLInfo glInfo = surface.getOpenGLInfo();
        return new ContextRequest(glInfo.supportedVersion(), glInfo.profile(), glInfo.forward(), glInfo.debug(), glInfo.validateShaders());
    }

    /**
     * Private constructor
     *
     * @param cprops            OpenGL context request
     * @param props             surface rendering property request
     * @param sharingSurface    wgl sharing context from surface
     */
    private RenderComponent(ContextRequest cprops, SurfaceProps props, IRenderSurface sharingSurface)
    {
        // The helper window holds the sharing surface, so setSharingSurface can still change it
        // until init.
        this.d_helperSurface = new RenderWindow(sharingSurface);
        this.d_renderer = ARenderSurface::render;
        this.d_painter = new Painter();

        setMinimumSize(new Dimension(0, 0));
        d_resourceInitListeners = new ArrayList<>();
        d_cprops = cprops;
        d_props  = props;
        addPropertyChangeListener(evt ->
        {
            if (this.isVisible() && evt.getNewValue() instanceof GraphicsConfiguration)
            {
                // Force a resize when the graphics configuration changes so the back buffer size is updated.
                Rectangle bounds = getBounds();
                // AWT sends no resize for unchanged bounds, so shrinking by one pixel first makes
                // restoring the bounds a real change.
                setBounds(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
                setBounds(bounds);
            }
        });
    }

    /**
     * Add pending resource init listener
     *
     * @param listener  the listener for init
     */
    public void addResourceInitListener(Consumer<RenderComponent> listener)
    {
        // Once init has been attempted, the listener runs at once, even if init failed. Before
        // that, it waits for initResources.
        if (d_nativeSurfaceAttempted)
        {
            listener.accept(this);
        }
        else
        {
            d_resourceInitListeners.add(listener);
        }
    }

    /**
     * Validate surface resources
     *
     * @return true if surface resources were validated
     * @throws ExecutionException if initialization resulted in exception
     *
     * @see getAdapter()
     */
    public boolean validateResources() throws ExecutionException
    {
        // A failure is kept rather than thrown at init time, and it is thrown here on every call
        // until removeNotify clears it.
        if (!d_nativeSurfaceAttempted) return false;
        if (d_resourceFailure != null) throw new ExecutionException(d_resourceFailure);
        return true;
    }

    /**
     * @return true if resource initialization succeeded
     */
    public boolean isResourcesValid()
    {
        // This is also true before any init attempt.
        return (d_resourceFailure == null);
    }

    /**
     * Set a custom renderer
     *
     * @param renderer  custom renderer
     */
    public void setRenderer(BiConsumer<RenderWindow,Viewport>  renderer)
    {
        d_renderer = renderer;
    }

    /**
     * Reset renderer to the default
     */
    public void setToDefaultRenderer()
    {
        d_renderer = ARenderSurface::render;
    }

    /**
     * @return render surface
     */
    public RenderWindow getRenderSurface()
    {
        return d_helperSurface;
    }

    /**
     * @return TRUE if native surface initialization has been attempted
     */
    public boolean isInitialized()
    {
        return d_nativeSurfaceAttempted;
    }

    /**
     * Set sharing context surface<br>
     * Note: This function may <em>only</em> be called before native surface initialization
     *
     * @param sharingSurface    sharing surface
     */
    public void setSharingSurface(IRenderSurface sharingSurface)
    {
        // This is only an assertion. With assertions off, the sharing surface still changes after
        // init, but it has no effect on the existing context.
        assert(!d_nativeSurfaceAttempted);
        d_helperSurface.setSharingSurface(sharingSurface);
    }

    @Override
    public Cursor getCursor()
    {
      /* Use the parent's wait cursor so it also shows over this
       * heavyweight component.
       */
        Container  parent = getParent();
        if (parent != null)
        {
            Cursor  pcursor = parent.getCursor();
            // Only the parent's wait cursor is inherited; any other parent cursor is ignored.
            if (pcursor.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)))
                return pcursor;
        }
        return super.getCursor();
    }

    /**
     * Initialize native surface resources<br>
     * Note: AWT/Swing native drawing surface must be available before
     */
    public void initResources()
    {
        if (!d_nativeSurfaceAttempted)
        {
            IRenderSurface sharingSurf = d_helperSurface.getSharingSurface();
            if (sharingSurf instanceof RenderComponent shareComp && !shareComp.isInitialized())
            {
                //the sharing surface is not initialized; it will share with this surface instead
                //the other surface will be initialized using this surface
                shareComp.setSharingSurface(this);
                // This surface initializes without sharing, and the partner later shares with this
                // one instead.
                sharingSurf = null;
            }
            try { initResources(sharingSurf); }
            catch (Exception e) { d_resourceFailure = e; }
            d_nativeSurfaceAttempted = true;
            for (Consumer<RenderComponent> listener : d_resourceInitListeners)
            {
                listener.accept(this);
            }
            // Cleared so that each queued listener fires once, even if the component is later
            // re-added.
            d_resourceInitListeners.clear();
        }
    }

    /*
      Pick query methods
     */
    @Override
    public float getZValue(int sx, int sy) { return d_helperSurface.getZValue(sx,sy); }

    /*
      Overriding methods
     */
    @Override
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        // The helper surface is sized in device pixels, so 200x100 at a 1.5 scale gives 300x150.
        Dimension scaledBounds = getScaledBounds();
        d_helperSurface.setSize(scaledBounds.width, scaledBounds.height);
    }

    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        Dimension scaledBounds = getScaledBounds();
        d_helperSurface.setSize(scaledBounds.width, scaledBounds.height);
    }

    @Override
    public AffineTransform getUiScaleTransform()
    {
        // There is no graphics configuration before the peer exists, so the identity scale is
        // used.
        if (getGraphicsConfiguration() != null) return getGraphicsConfiguration().getDefaultTransform();
        return new AffineTransform();
    }

    private Dimension getScaledBounds()
    {
        AffineTransform uiScale = getUiScaleTransform();
        // Fractions are truncated, so 101 px at 1.25 gives 126, not 126.25.
        return new Dimension((int)(uiScale.getScaleX() * getWidth()), (int)(uiScale.getScaleY() * getHeight()));
    }

    @Override public void setRootPanel(RenderPanel layout) { d_helperSurface.setRootPanel(layout); }
    @Override public RenderPanel getRootPanel() { return d_helperSurface.getRootPanel(); }
    @Override public void updateLayout() { d_helperSurface.updateLayout(); }
    @Override public <T> void setProp(IPropertySet.Prop<T> prop, T value) { d_helperSurface.setProp(prop, value); }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // This must be set before initResources, because Painter refuses to render while it is
        // false.
        d_canRender = true;

        // Toggle visibility before initializing the native resources for this component.
        setVisible(false);
        setVisible(true);
        initResources();
    }

    @Override
    public void removeNotify()
    {
        // This is cleared first so that a Painter already queued on the EDT returns without
        // touching freed resources.
        d_canRender = false;

        // Pending native calls are flushed before the resources are freed.
        Native.manager.flush();
        freeResources();
        // Resetting these flags lets the next addNotify initialize again from scratch.
        d_nativeSurfaceAttempted  = false;
        d_resourceFailure = null;

        super.removeNotify();
    }

    /**
     * Re-render the scene<br>
     * Note: this does not trigger dimension reinitialization
     */
    public void redraw()
    {
        render();
    }

    /*
      Swing Component overrides
     */
    @Override public void update(Graphics g) { paint(g); } //skip background clear

    @Override public void repaint() { super.repaint(); }

    @Override
    public void paint(Graphics g)
    {
        // Always renders the whole component, scaled to device pixels.
        Dimension scaledBounds = getScaledBounds();
        render(new Viewport(0, 0, scaledBounds.width, scaledBounds.height));
    }

    /**
     * Render now on the EDT, or queue the render on the EDT
     *
     * @param clippingVP    clipping viewport
     */
    protected synchronized void forceRender(Viewport clippingVP)
    {
        // There is a single Painter, so a later call overwrites the viewport before a queued run
        // reads it.
        d_painter.d_clippingVP = clippingVP;
        if (EventQueue.isDispatchThread())
        {
            d_painter.run();
        }
        else
        {
            try      { EventQueue.invokeLater(d_painter); }
            catch (Exception e) { System.err.println("Render thread interrupted."); }
        }
    }

    private class Painter implements Runnable
    {
        private volatile Viewport d_clippingVP;

        @Override
        public void run()
        {
            // The flag doubles as a re-entrancy guard: a render requested during a render returns
            // at once.
            if (!d_canRender) return;
            d_canRender = false;
            // Queued native calls are flushed so the renderer sees the latest scene state.
            Native.manager.flush();
            // This does nothing once init has been attempted. On the first paint it performs the
            // init.
            initResources();
            if (RenderComponent.this.isResourcesValid())
            {
                d_helperSurface.getFPSTimer().start();
                lock();
                try
                {
                    d_renderer.accept(d_helperSurface, d_clippingVP);
                }
                finally
                {
                    // The lock is always released and the flag restored, even if the renderer
                    // throws.
                    unlock();
                    d_helperSurface.getFPSTimer().stop();
                    d_canRender = true;
                }
            }
        }
    }

    /*
      Implement IRenderSurface
     */
    /** @return the key for the native surface handle, may be null */
    @Override public Integer getKey() { return d_helperSurface.getKey(); }
    @Override public void pauseRender() { d_renderCounter.pauseRender(); }
    @Override public void render() { d_renderCounter.render(); }
    @Override public void render(Viewport clippingVP) { d_renderCounter.render(clippingVP); }
    @Override public void resumeRender() { d_renderCounter.resumeRender(); }
    @Override public void resumeRender(boolean render) { d_renderCounter.resumeRender(render); }
    @Override public OpenGLInfo getOpenGLInfo() { return d_helperSurface.getOpenGLInfo(); }
    @Override public Adapter getAdapter() { return d_helperSurface.getAdapter(); }
    @Override public SurfPrefs testRenderPrefs() { return d_helperSurface.testRenderPrefs(); }
}
