/*
 * Holds the rendering preference keys and the logic that turns them into an OpenGL setup: picking
 * and loading a driver library, building the context request, re-detecting the video adapter to
 * reset tested defaults when the hardware changes, and handling resource-validation failure by
 * offering the safe driver. Preset builders (default, quality, performance, compatibility) fill
 * property sets that the button panel hands to a caller-supplied loader. PrefsUI edits the same
 * keys and tracks whether the edits need a restart. The driver choice is stored as an OpenGlDriver
 * ordinal everywhere, so the enum's constant order defines what stored values mean.
 */
package melvotra.scene3d.gui;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ILabeled;
import melvotra.gui.ResourcePaths;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUtil;
import melvotra.io.TeciLogging;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.ISceneRenderOptions;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.SurfaceProps;
import melvotra.util.DoubleVR;
import melvotra.util.IPropertySet;
import melvotra.util.IntVR;
import melvotra.util.Prefs;
import melvotra.util.PropValue;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.TypedProps;

public class RenderPrefs
{
    private static final Logger LOGGER = Logger.getLogger(RenderPrefs.class.getSimpleName());

    /**
     * Read and then reset to true by detectVideoAdapter; saveData writes false, so the first
     * detection after the user saves does not overwrite their values.
     */
    public static final TypedProp<Boolean> DETECT_ADAPTER = TypedProps.newProp("System.detectVideoAdapter", true);
    /**
     * Last render ID recorded by detectVideoAdapter; a different ID on a later start triggers
     * re-testing and reapplying defaults.
     */
    public static final TypedProp<String> VIDEO_ADAPTER = TypedProps.newProp("System.videoAdapter", "");
    // -1 for unknown version
    public static final TypedProp<Integer> ADAPTER_VERSION = TypedProps.newProp("System.videoAdapter.version", -1);

    public static final TypedProp<Double> PREF_ANISOTROPIC_FILTERING = TypedProps.newProp("AnisotropicFiltering", 4.0d);
    public static final TypedProp<Integer> PREF_MULTISAMPLES = TypedProps.newProp("Multisamples", 4);

    /**
     * Stores an OpenGlDriver ordinal: NATIVE normally, and the safe driver's ordinal as the safe
     * value, which getCompatibilityPrefs writes through safeVal.
     */
    public static final Prefs.SafeModeProp<Integer> PROP_GL_DRIVER = new Prefs.SafeModeProp<>("gl.driver", Integer.class, OpenGlDriver.NATIVE.ordinal(), OpenGlDriver.getSafeDriver().ordinal());
    public static final TypedProp<Boolean> PROP_GL_SHOW_NON_NATIVE_DRIVER_WARNING = TypedProps.newProp("gl.showNonNativeDriverWarning", true);
    /**
     * The stored major and minor version, together with the profile default, give a requested 3.3
     * core context unless overridden.
     */
    public static final TypedProp<Integer> PROP_GL_VERSION_MAJOR = TypedProps.newProp("gl.version.major", 3);
    public static final TypedProp<Integer> PROP_GL_VERSION_MINOR = TypedProps.newProp("gl.version.minor", 3);
    public static final TypedProp<String> PROP_GL_PROFILE = TypedProps.newProp("gl.profile", IRenderSurface.Profile.CORE.name());
    public static final TypedProp<Boolean> PROP_GL_FORWARD = TypedProps.newProp("gl.forward", false);
    public static final TypedProp<Boolean> PROP_GL_DEBUG = TypedProps.newProp("gl.debug", false);
    public static final TypedProp<Boolean> PROP_GL_VALIDATE_SHADERS = TypedProps.newProp("gl.shaders.validate", false);

    /**
     * Returns true for NATIVE without loading anything, and true for the other drivers once every
     * library has loaded; any load failure is logged and yields false.
     */
    public static boolean loadOpenGlDriver(TeciProps prefs, Path installDir)
    {
        OpenGlDriver driver = getRequestedDriver(prefs);
        // Builds <app data>/teci_vcpkg_installed/x64-windows-teci[/debug]/bin; on any failure it
        // logs and yields an empty path, so resolution can still go ahead using the install
        // directory.
        Supplier<Path> getVcpkgInstallDir = () ->
        {
            try
            {
                Path path = Path.of(Application.getAppDataDir(null));
                path = path.resolve("teci_vcpkg_installed");
                path = path.resolve("x64-windows-teci");
                if (Application.isDebug())
                {
                    path = path.resolve("debug");
                }
                path = path.resolve("bin");
                return path;
            }
            catch (Throwable t)
            {
                TeciLogging.log(LOGGER, t);
                return Path.of("");
            }
        };
        ResourcePaths paths = new ResourcePaths(installDir, Path.of(""), getVcpkgInstallDir.get());
        // System.load requires an absolute path, so each relative name is first resolved through
        // the resource paths.
        Consumer<Path> loadLib = (name) ->
        {
            Path path = paths.get(name);
            TeciLogging.log(LOGGER, Level.INFO, "Loading Mesa dll: %s", path.toString());
            System.load(path.toString());
        };

        // Loads the three Mesa libraries from lib/mesa/<loc> in this fixed order; an exception
        // from any of them propagates out and skips the rest.
        Consumer<String> loadMesa = (String loc) ->
        {
            Path mesaLoc = Path.of("lib", "mesa", loc);
            loadLib.accept(mesaLoc.resolve("z-1.dll"));
            loadLib.accept(mesaLoc.resolve("libgallium_wgl.dll"));
            loadLib.accept(mesaLoc.resolve("opengl32.dll"));
        };

        try
        {
            switch (driver)
            {
                case NATIVE:
                    return true;
                case LLVMPIPE:
                    loadMesa.accept("llvmpipe");
                    return true;
                // The DXIL and DX compiler libraries are loaded from the resource roots before the
                // Mesa d3d12 set.
                case D3D12:
                    loadLib.accept(Path.of("dxil.dll"));
                    loadLib.accept(Path.of("dxcompiler.dll"));
                    loadMesa.accept("d3d12");
                    return true;
                // Unreachable with the three current constants; the assert fires only with
                // assertions enabled, otherwise false is returned.
                default:
                    assert false;
                    break;
            }
            return false;
        }
        catch (Exception | UnsatisfiedLinkError exc)
        {
            TeciLogging.log(LOGGER, "Failed to load library", exc);
            return false;
        }
    }

    /**
     * The returned consumer validates the component's resources. On success it may warn about a
     * non-native driver and then queues the finish step. An ExecutionException from validation
     * goes to an error dialog that always ends with the app quitting.
     */
    public static Consumer<RenderComponent> getResourceInitHandler(Application app, Supplier<? extends Runnable> getFinishInit, Consumer<TeciProps> setPrefs)
    {
        // Any error is shown to the user and the app exits.
        return (comp) ->
        {
            try
            {
                comp.validateResources();

                // wait until everything is complete to finish initializing
                SwingUtilities.invokeLater(() ->
                {
                    OpenGlDriver driver = getRequestedDriver(app.getPrefs());
                    // The warning appears only for a non-native driver while the flag is on; the
                    // do-not-show-again callback passes a set holding just that flag, so no other
                    // preference is touched.
                    if (driver != OpenGlDriver.NATIVE && app.getPrefs().get(PROP_GL_SHOW_NON_NATIVE_DRIVER_WARNING))
                    {
                        String msg = driver.isSafe ? Intl.intl("The application is using a non-default OpenGL driver, which may affect performance.<br>You can change the driver under <b>File->Preferences->Rendering</b>.") :
                            Intl.intl("The application is using a non-default OpenGL driver, which may affect performance<br>or stability. You can change the driver under <b>File->Preferences->Rendering</b>.");
                        msg = "<html>" + msg;
                        guiUtil.showMessageDialogWithDoNotShowAgainOption(guiUtil.getWindow(app.getActiveFrame()), msg, Intl.intl("Non-default OpenGL Driver"), JOptionPane.WARNING_MESSAGE, () ->
                            {
                                TeciProps prefs = new TeciProps();
                                prefs.set(PROP_GL_SHOW_NON_NATIVE_DRIVER_WARNING, false);
                                setPrefs.accept(prefs);
                            });
                    }

                    // The supplier is queried here, at event time rather than when the handler was
                    // built, and a null result skips finishing; the runnable is posted as a
                    // further event rather than run inline.
                    Runnable finishInit = getFinishInit.get();
                    if (finishInit != null)
                    {
                        SwingUtilities.invokeLater(finishInit);
                    }
                });
            }
            catch (ExecutionException e)
            {
                SwingUtilities.invokeLater(() ->
                {
                    // The cause's message is shown as HTML, so newlines are turned into <br>
                    // breaks.
                    String err = "<html>" + e.getCause().getLocalizedMessage().replace("\n", "<br>");
                    OpenGlDriver driver = getRequestedDriver(app.getPrefs());
                    // NATIVE and D3D12 are not safe, so the user is offered the safe driver; only
                    // a YES answer writes the new ordinal, and either answer reaches quit.
                    if (!driver.isSafe)
                    {
                        String additional = Intl.intl("Would you like to use the software compatibility driver the next time you<br>start the application?<br><br>NOTE: The application will exit after you choose an option.");
                        String msg = err + "<br>" + additional;

                        int choice = JOptionPane.showConfirmDialog(guiUtil.getWindow(app.getActiveFrame()), msg, Intl.intl("Use Software Compatibility Driver?"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                        if (choice == JOptionPane.YES_OPTION)
                        {
                            TeciProps toApply = new TeciProps();
                            toApply.set(PROP_GL_DRIVER, OpenGlDriver.getSafeDriver().ordinal());
                            setPrefs.accept(toApply);
                        }
                    }
                    else
                    {
                        // Already on the safe driver there is nothing to switch to, so the message
                        // only points at the GPU or its drivers.
                        String msg = err + "<br>" + Intl.intl("You may need to upgrade your GPU drivers or the GPU itself.");
                        JOptionPane.showMessageDialog(guiUtil.getWindow(app.getActiveFrame()), msg, Intl.intl("Application Error"), JOptionPane.ERROR_MESSAGE);
                    }

                    app.quit(false);
                });
            }
        };
    }

    /**
     * Maps the stored ordinal to a driver. Example: a value of 5 with three constants logs the
     * warning with the range "0 to 2" and returns NATIVE.
     */
    private static OpenGlDriver getRequestedDriver(TeciProps prefs)
    {
        int driverOrd = prefs.getSystemOverLocal(PROP_GL_DRIVER);
        if (driverOrd >= 0 && driverOrd < OpenGlDriver.values().length)
        {
            return OpenGlDriver.values()[driverOrd];
        }
        else
        {
            TeciLogging.log(LOGGER, Level.WARNING, Intl.intl("Invalid OpenGL driver selection, %1$d. The value must be from 0 to %2$d"),
                driverOrd, OpenGlDriver.values().length - 1);
            return OpenGlDriver.NATIVE;
        }
    }

    /**
     * Only the multisample count comes from preferences; the other SurfaceProps fields keep the
     * values the constructor gives them.
     */
    public static SurfaceProps getDefaultSurfaceProps(TeciProps prefs)
    {
        SurfaceProps sprops = new SurfaceProps();
        sprops.multisamples = prefs.getInt(PREF_MULTISAMPLES);
        return sprops;
    }

    /**
     * Pushes the anisotropy limit to each render surface; forEach consumes the surface stream, so
     * callers must pass a fresh one each time.
     */
    public static void applyPrefs(TeciProps prefs, Stream<IRenderSurface> renderComponents,
        Stream<ModelScene> scenes, Stream<ISceneRenderOptions> renderOptions)
    {
        double aniso = prefs.getDouble(PREF_ANISOTROPIC_FILTERING);

        renderComponents.forEach(rc -> rc.setProp(IRenderSurface.PROP_MAX_TEXTURE_ANISOTROPY, aniso));
    }

    /**
     * Returns false in safe mode without touching prefs. Otherwise it may replace prefs with
     * freshly tested defaults, always records the current adapter ID and version, and returns
     * true.
     */
    public static boolean detectVideoAdapter(TeciProps prefs, boolean safeMode, IRenderSurface renderSurf, boolean forceRedetect,
        BiConsumer<TeciProps, IRenderSurface.SurfPrefs> getAdditionalDefaultPrefs)
    {
        if (safeMode)
        {
            return false;
        }

        String prevVideoAdapter = prefs.getString(VIDEO_ADAPTER);

        String renderId = renderSurf.getRenderID();
        TeciLogging.log(LOGGER, Level.INFO, "Detected Video Adapter = %s", renderId);

        int version = renderSurf.getOpenGLInfo().build();
        if (version != -1)
        {
            TeciLogging.log(LOGGER, Level.INFO, "Video Adapter Version = %s", version);
        }

        // saving prefs in the UI clears this flag, so detection is skipped once
        // unless explicitly redetecting
        boolean detectEnabled = prefs.getBoolean(DETECT_ADAPTER);

        // Reset before the check, so a false value suppresses detection for exactly one call.
        prefs.set(DETECT_ADAPTER, true);

        if (detectEnabled || forceRedetect)
        {
            // Example: stored ID "A" with version 100, now Intel with ID "A" and version 101 gives
            // detect = true; the same ID on a non-Intel adapter with any version gives false
            // unless forced.
            boolean detect = forceRedetect || !renderId.equals(prevVideoAdapter)
                || (renderSurf.getAdapter() == IRenderSurface.Adapter.INTEL && version != prefs.getInt(ADAPTER_VERSION));

            if (detect) // if video adapter changed, then test and update prefs
            {
                TeciProps defPrefs = getDefaultPrefs(renderSurf, getAdditionalDefaultPrefs);
                // don't automatically update opengl driver
                defPrefs.remove(PROP_GL_DRIVER);
                prefs.putAll(defPrefs);
            }
        }

        // update to detected
        prefs.set(ADAPTER_VERSION, version);
        prefs.set(VIDEO_ADAPTER, renderId);

        return true;
    }

    public static RenderComponent.ContextRequest getDefaultOpenGLContextRequest(TeciProps prefs, IRenderSurface.Version minVersion)
    {
        // The patch part is always 0. Example: prefs 3.1 with a minimum of 3.3 gives 3.3, while
        // prefs 4.5 stays 4.5.
        IRenderSurface.Version version = new IRenderSurface.Version(prefs.getSystemOverLocal(PROP_GL_VERSION_MAJOR),
            prefs.getSystemOverLocal(PROP_GL_VERSION_MINOR),0);

        // enforce minimum version
        if (version.compareTo(minVersion) < 0)
        {
            version = minVersion;
        }

        IRenderSurface.Profile profile;
        String profileStr = prefs.getSystemOverLocal(PROP_GL_PROFILE);
        try
        {
            // Upper-casing lets "core" match CORE; catching Throwable covers both a null string
            // and an unknown name, and both fall back to the default profile.
            profile = IRenderSurface.Profile.valueOf(profileStr.toUpperCase());
        }
        catch (Throwable t)
        {
            TeciLogging.log(LOGGER, String.format("Invalid value for %s", PROP_GL_PROFILE.key), t);
            profile = IRenderSurface.Profile.valueOf(PROP_GL_PROFILE.defVal);
        }

        boolean forward = prefs.getSystemOverLocal(PROP_GL_FORWARD);
        boolean debug = prefs.getSystemOverLocal(PROP_GL_DEBUG);
        boolean validateShaders = prefs.getSystemOverLocal(PROP_GL_VALIDATE_SHADERS);

        return new RenderComponent.ContextRequest(version, profile, forward, debug, validateShaders);
    }

    /**
     * Runs the surface's capability test. The app callback fills its own keys first, so any
     * driver, anisotropy or multisample values it writes are overwritten below.
     */
    public static TeciProps getDefaultPrefs(IRenderSurface renderSurf, BiConsumer<TeciProps, IRenderSurface.SurfPrefs> getAppSpecific)
    {
        String renderId = renderSurf.getRenderID();
        TeciLogging.log(LOGGER, Level.INFO, "Testing %s...", renderId);

        IRenderSurface.SurfPrefs caps = renderSurf.testRenderPrefs();

        TeciProps props = new TeciProps();
        getAppSpecific.accept(props, caps);

        props.set(PROP_GL_DRIVER, OpenGlDriver.NATIVE.ordinal());

        // A test may fail to get values for all of them if the base
        // appeared to be OK but there was an issue testing something more
        // advanced
        props.set(PREF_ANISOTROPIC_FILTERING, !Double.isNaN(caps.anisotropicFiltering)
            ? caps.anisotropicFiltering : PREF_ANISOTROPIC_FILTERING.defVal);
        // -1 and NaN mark values the test could not measure; for example, multisamples -1 gives
        // the default 4.
        props.set(PREF_MULTISAMPLES, caps.multisamples != -1
            ? caps.multisamples : PREF_MULTISAMPLES.defVal);

        TeciLogging.log(LOGGER, Level.INFO, "Testing complete");
        return props;
    }

    /**
     * The app callback runs first, so the fixed low-cost values set afterwards override any it
     * wrote.
     */
    public static TeciProps getPerformancePrefs(Consumer<TeciProps> getAppSpecific)
    {
        TeciProps props = new TeciProps();
        getAppSpecific.accept(props);
        props.set(PROP_GL_DRIVER, OpenGlDriver.NATIVE.ordinal());
        // low quality filtering:
        props.set(PREF_ANISOTROPIC_FILTERING, 1.0);
        // no anti-aliasing:
        props.set(PREF_MULTISAMPLES, 0);
        return props;
    }

    /**
     * Only the driver is set, so filtering and multisample keys are absent unless the callback
     * adds them.
     */
    public static TeciProps getCompatibilityPrefs(Consumer<TeciProps> getAppSpecific)
    {
        TeciProps props = new TeciProps();
        getAppSpecific.accept(props);
        // use the safe driver for maximum compatibility
        props.set(PROP_GL_DRIVER, PROP_GL_DRIVER.safeVal);
        return props;
    }

    /**
     * Uses 8x filtering, and multisamples at the key's default of 4.
     */
    public static TeciProps getQualityPrefs(Consumer<TeciProps> getAppSpecific)
    {
        TeciProps props = new TeciProps();
        getAppSpecific.accept(props);
        props.set(PROP_GL_DRIVER, OpenGlDriver.NATIVE.ordinal());
        // high quality filtering
        props.set(PREF_ANISOTROPIC_FILTERING, 8.0);
        // anti-aliasing
        props.set(PREF_MULTISAMPLES, PREF_MULTISAMPLES.defVal);
        return props;
    }

    public static void loadSafeModeProps(TeciProps props)
    {
        Prefs.loadSafeModeProps(RenderPrefs.class, props);
    }

    /**
     * Each supplier is invoked on every button press, so a press always gets a newly built
     * property set.
     */
    public record Profiles(Supplier<IPropertySet> getDefault,
                           Supplier<IPropertySet> getQuality,
                           Supplier<IPropertySet> getCompatibility,
                           Supplier<IPropertySet> getPerformance)
    {

    }

    public static guiPanel getRenderPrefsBtns(Profiles renderProfiles, Consumer<IPropertySet> loadPrefs)
    {
        JButton qualityBtn = new JButton(Intl.intl("Max Quality"));
        qualityBtn.setToolTipText(Intl.intl("Loads rendering preferences for maximum quality rendering."));
        JButton performanceBtn = new JButton(Intl.intl("Max Performance"));
        performanceBtn.setToolTipText(Intl.intl("Loads rendering preferences for maximum performance/smoothness."));
        JButton defBtn = new JButton(Intl.intl("Default"));
        defBtn.setToolTipText(Intl.intl("Loads the default preferences for your graphics card and driver."));
        JButton compBtn = new JButton(Intl.intl("Max Compatibility"));
        compBtn.setToolTipText("<html>"
                + Intl.intl("Loads rendering preferences for maximum compatibility with older graphics<br>cards and drivers. This may significantly impact performance and should<br>only be chosen if you're experiencing rendering issues/crashes."));

        // Defers the supplier call to click time and passes its result straight to loadPrefs.
        Function<Supplier<IPropertySet>, ActionListener> toActionListener = (getPrefs) ->
        {
            return e ->
            {
                IPropertySet props = getPrefs.get();
                loadPrefs.accept(props);
            };
        };

        qualityBtn.addActionListener(toActionListener.apply(renderProfiles.getQuality));
        performanceBtn.addActionListener(toActionListener.apply(renderProfiles.getPerformance));
        defBtn.addActionListener(toActionListener.apply(renderProfiles.getDefault));
        compBtn.addActionListener(toActionListener.apply(renderProfiles.getCompatibility));

        guiPanel pnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(pnl);
        gb.addRow(qualityBtn, performanceBtn, defBtn, compBtn);
        return pnl;
    }

    /**
     * Edits the driver, warning, anisotropy and multisample keys. validateData reads the restart
     * flag that saveData clears, so validation must run before saving for the restart notice to
     * appear.
     */
    public static class PrefsUI
    {
        private final String d_appName;
        final guiComboBox<OpenGlDriver> d_glDriver;

        private final guiCheckBox d_showNonDefaultDriverWarning;

        private final ValueField<Double> d_anisotropicFiltering;
        private final ValueField<Integer> d_multisamples;

        /**
         * Set by a multisample value change or a driver selection; cleared by saveData, or by
         * loadData when clearRestart is true.
         */
        private boolean d_needsRestart = false;

        public PrefsUI(String appName)
        {
            d_appName = appName;

            d_glDriver = guiUtil.newLabeledCombo(OpenGlDriver.values());

            d_showNonDefaultDriverWarning = new guiCheckBox(Intl.intl("Show non-default driver warning"));
            d_showNonDefaultDriverWarning.setToolTipText(Intl.intl("Shows a warning on application startup if not using the system-default OpenGL driver."));

            // Anisotropy is bounded below by 1.0 and multisamples by 0.
            d_anisotropicFiltering = ValueFields.doubleFld(DoubleVR.above(1.0, true));

            d_multisamples = ValueFields.intFld(IntVR.above(0, true));

            // deferred restart listeners
            d_multisamples.addValueListener(ValueField.VAL_CHANGE, (e) ->
            {
                d_needsRestart = true;
            });

            d_glDriver.addItemListener((e) ->
            {
                // An item change fires both DESELECTED and SELECTED events; acting on SELECTED
                // alone handles each change once.
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    // Choosing NATIVE turns the warning back on, so a later switch away from it
                    // warns again on startup.
                    if (d_glDriver.getSelectedItem() == OpenGlDriver.NATIVE)
                    {
                        // turn on the warning if selecting the native driver
                        d_showNonDefaultDriverWarning.setSelected(true);
                    }

                    d_needsRestart = true;
                }
            });
        }

        public void addTo(GridBagHelper gb)
        {
            guiLabel driverLbl = new guiLabel(Intl.intl("OpenGL Driver (requires restart):"));
            driverLbl.setToolTipText(Intl.intl("Specifies the OpenGL driver that will be used for rendering graphics."));

            guiLabel anisoLbl = new guiLabel(Intl.intl("Anisotropic Filtering:"));
            anisoLbl.setToolTipText(Intl.intl("Controls the quality of textures when viewed at a large angle to the camera."));

            guiLabel msLbl = new guiLabel(Intl.intl("Multisamples (requires restart):"));
            msLbl.setToolTipText(Intl.intl("Controls the anti-aliasing quality. Set to 0 to disable for improved performance."));

            gb.addRow(driverLbl, d_glDriver);
            gb.addRow(d_showNonDefaultDriverWarning, 0);

            gb.addRow(msLbl, d_multisamples);
            gb.addRow(anisoLbl, d_anisotropicFiltering);

        }

        public void loadData(IPropertySet props, boolean onlyIfDefined, boolean clearRestart)
        {
            // Out-of-range ordinals become NATIVE here, as in getRequestedDriver but without
            // logging.
            guiUtil.loadPref(props, onlyIfDefined, d_glDriver, PROP_GL_DRIVER, (driverOrd) ->
            {
                if (driverOrd >= 0 && driverOrd < OpenGlDriver.values().length)
                {
                    return OpenGlDriver.values()[driverOrd];
                }
                else
                {
                    return OpenGlDriver.NATIVE;
                }
            });

            guiUtil.loadPref(props, onlyIfDefined, d_showNonDefaultDriverWarning, PROP_GL_SHOW_NON_NATIVE_DRIVER_WARNING);

            guiUtil.loadPref(props, onlyIfDefined, d_anisotropicFiltering, PREF_ANISOTROPIC_FILTERING);
            guiUtil.loadPref(props, onlyIfDefined, d_multisamples, PREF_MULTISAMPLES);

            // Setting the fields may fire the listeners above, so clearRestart lets a caller
            // discard the flag those loads raise.
            if (clearRestart)
            {
                d_needsRestart = false;
            }
        }

        public void saveData(IPropertySet props)
        {
            props.set(PROP_GL_DRIVER, d_glDriver.getSelectedItem().ordinal());
            props.set(PROP_GL_SHOW_NON_NATIVE_DRIVER_WARNING, d_showNonDefaultDriverWarning.isSelected());
            props.set(PREF_ANISOTROPIC_FILTERING, d_anisotropicFiltering.getValue());
            props.set(PREF_MULTISAMPLES, d_multisamples.getValue());
            // Writing false makes the next detectVideoAdapter call skip re-testing, keeping the
            // values just saved.
            props.set(DETECT_ADAPTER, false);

            d_needsRestart = false;
        }

        /**
         * Always returns true; a pending restart only produces an informational dialog when
         * showWarn is set.
         */
        public boolean validateData(boolean showWarn, boolean allowMod)
        {
            boolean ok = true;
            if (d_needsRestart && showWarn)
            {
                // If the field is not in any window the parent is null, and JOptionPane then uses
                // its default frame.
                Window parent = SwingUtilities.getWindowAncestor(d_anisotropicFiltering);
                JOptionPane.showMessageDialog(parent, String.format(Intl.intl("%s must be restarted for the changes to take place."), d_appName),
                    Intl.intl("Restart Required"), JOptionPane.INFORMATION_MESSAGE);
            }

            return ok;
        }
    }

    /**
     * Stored by ordinal; LLVMPIPE is the only constant with isSafe set.
     */
    public static enum OpenGlDriver implements ILabeled
    {
        NATIVE(Intl.intl("Default"), Intl.intl("Uses the default OpenGL driver on the system (recommended)."), false),
        LLVMPIPE(Intl.intl("LLVMpipe"), Intl.intl("Uses the Gallium LLVMpipe driver, which provides a reliable software-based implementation of OpenGL."), true),
        D3D12(Intl.intl("D3D12"), Intl.intl("Uses a DirectX 12 wrapper that will use the underlying GPU if available. This may be faster than LLVMpipe but may not be as reliable."), false),
        ;

        public final String name;
        public final String desc;
        public final boolean isSafe;

        OpenGlDriver(String name, String desc, boolean safe)
        {
            this.name = name;
            this.desc = desc;
            this.isSafe = safe;
        }

        public static OpenGlDriver getSafeDriver() {
            // Returns the first isSafe constant in declaration order, currently LLVMPIPE, and
            // NATIVE if none is marked safe.
            return Stream.of(OpenGlDriver.values()).filter(d -> d.isSafe).findFirst().orElse(OpenGlDriver.NATIVE);
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public String getDescription()
        {
            return desc;
        }
    }

    // props to transfer from settings to Results config
    public static enum ResultsGlTransferProps
    {
        /**
         * Each constant wraps one of the OpenGL context keys so its value can be forwarded as a
         * command-line argument.
         */
        VERSION_MAJOR(PROP_GL_VERSION_MAJOR),
        VERSION_MINOR(PROP_GL_VERSION_MINOR),
        PROFILE(PROP_GL_PROFILE),
        FORWARD(PROP_GL_FORWARD),
        DEBUG(PROP_GL_DEBUG),
        VALIDATE_SHADERS(PROP_GL_VALIDATE_SHADERS),
        ;

        private final TypedProp<?> prop;

        private <T> ResultsGlTransferProps(TypedProp<T> prop)
        {
            this.prop = prop;
        }

        /**
         * Adds the command-line arguments for this prop if it is set;
         * boolean props are passed as a bare flag when true.
         */
        public void addArgs(TeciProps prefs, Consumer<String> args)
        {
            // Example: a profile value of "CORE" adds "-gl.profile" then "CORE"; a debug value of
            // true adds only "-gl.debug"; false or unset adds nothing.
            PropValue<?> val = prefs.getSystemOverLocalOpt(prop);

            if (val.isEmptyOrNull() || Boolean.FALSE.equals(val.get()))
            {
                return;
            }

            String resultsKey = "-" + prop.key;
            args.accept(resultsKey);
            // The check uses the prop's declared type, so a Boolean prop never gets a value
            // argument after its flag.
            if (!Boolean.class.isAssignableFrom(prop.type))
            {
                args.accept(val.get().toString());
            }
        }
    }
}
