package melvotra.gui;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.netbeans.swing.plaf.Startup;

import melvotra.Intl;
import melvotra.io.IOUtil;
import melvotra.io.TeciLogging;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.util.CachedValue;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.TypedProps;
import melvotra.util.WeakHashSet;
import melvotra.util.theUtil;

public abstract class Application
{
    // ======================================================
    // Properties
    // ======================================================
    //
    public static boolean isDebug() { return theUtil.testSystemProp("debug"); }
    public static boolean isDev() { return theUtil.testSystemProp("dev"); }
    public static boolean isVerbose() { return theUtil.testSystemProp("verbose"); }

    public static final String PROP_SAFEMODE = "safemode";

    // shared properties
    public static final TypedProp<Boolean> PROP_SHOWSPLASH =
            TypedProps.newProp("ShowSplash", true);
    public static final TypedProp<Integer> PROP_SIZE_WIDTH =
            TypedProps.newProp("Application.size.width", -1);
    public static final TypedProp<Integer> PROP_SIZE_HEIGHT =
            TypedProps.newProp("Application.size.height", -1);
    public static final TypedProp<Integer> PROP_OFFSET_X =
            TypedProps.newProp("Application.offset.x", Integer.class);
    public static final TypedProp<Integer> PROP_OFFSET_Y =
            TypedProps.newProp("Application.offset.y", Integer.class);
    public static final TypedProp<Integer> PROP_EXTENDED_STATE =
            TypedProps.newProp("Application.extendedState", 0);

    // ======================================================
    // Commands
    // ======================================================
    //
    public static final CloseAllFramesCmd CLOSE_ALL_FRAMES_CMD = new CloseAllFramesCmd();
    public static final AppQuitCommand APP_QUIT_CMD = new AppQuitCommand();
    public static final OptionsCmd OPTIONS_CMD = new OptionsCmd();

    // ======================================================
    // Constants
    // ======================================================
    //
    public static final double MAIN_FRAME_RATIO = 0.7;
    private static final Logger LOGGER = Logger.getLogger(Application.class.getName());

    /**
     * Enable native logging by loading native TeciLogging library.
     */
    public static final int OPT_NATIVE_LOGGING = 1 << 0;

    /**
     * Tries to load OpenGL driver if set in preferences.
     */
    public static final int OPT_OPENGL = 1 << 1;

    private static final CachedValue<GraphicsConfiguration> s_defGC = new CachedValue<>();

    // ======================================================
    // Members
    // ======================================================
    //
    private static Application s_theApp;

    private String d_installDir;

    private final ResourcePaths d_resourcePaths;

    /* the application useful set of properties */
    protected TeciProps d_props;

    /* the apps main frame */
    private JFrame d_mainFrame;

    /* the name of the app */
    private final String d_appName;

    /* document this app is for (if app is singular) */
    protected Document d_document;

    private View d_activeView;

    /* commands */
    private Command d_commands[] = new Command[] { APP_QUIT_CMD} ;

    /* list of frames controlled by this app */
    private final Vector<JFrame> d_frameList = new Vector<>();

    /* spash screen */
    private SplashScreen d_splash;

    /**
     * When true, the application should start with all variable in a
     * guaranteed default state.
     */
    private final boolean d_safeMode;

    /**
     * For "high dpi fix". Keep track of toolbars that belong to a view so that
     * their height can be increased to match as their views are created.
     */
    private final Set<Component> d_viewToolbars = Collections.synchronizedSet(new WeakHashSet<>());

    // ======================================================
    // Con/Destruction
    // ======================================================
    //
    public Application(String appName, String installDir, JFrame mainFrame)
    {
        // This constructor reads no preference files, leaves safe mode off and takes the given
        // frame as the main frame. It also registers itself as the global application.
        s_theApp = this;
        d_installDir = installDir;
        d_mainFrame = mainFrame;
        d_appName = appName;
        d_resourcePaths = new ResourcePaths(this, "lib");
        d_frameList.add(mainFrame);
        d_safeMode = false;
        d_props = new TeciProps();
    }

    public Application(String name, String[] cmdLineArgs, URL splashImg, int options)
    {
        // The shutdown hook is registered only when OutputLog.begin reports true, and it closes
        // the log on any JVM exit.
        if (OutputLog.begin(name))
        {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> OutputLog.end()));
        }
        TeciLogging.init();
        s_theApp = this;

        d_appName = name;
        d_installDir = null; // load dynamically, not here.
        d_resourcePaths = new ResourcePaths(this, "lib");

        // Order matters: the preference files are read first and the command-line "-D" arguments
        // are applied over them, so the command line wins for this session.
        readPreferences();
        this.updatePreferences(cmdLineArgs);

        // record if program is in safemode
        d_safeMode = d_props.getProperty(PROP_SAFEMODE) != null;
        if (d_safeMode)
        {
            LOGGER.log(Level.INFO, "**********************"); //NOI18N
            LOGGER.log(Level.INFO, "Starting in SAFE MODE"); //NOI18N
            LOGGER.log(Level.INFO, "**********************"); //NOI18N

            // Safe mode can be requested by a saved preference or by "-Dsafemode". The key is
            // removed before anything can write d_props back to disk, so the flag lasts for this
            // run only. It is removed before loadSafeModeProps, so an override can still set
            // values.
            d_props.remove(PROP_SAFEMODE);
            loadSafeModeProps(d_props);
        }
        // This runs after the preferences are loaded, because the driver choice comes from them.
        // It also triggers the lazy install-folder search through getInstallDir.
        if ((options & OPT_OPENGL) == OPT_OPENGL)
        {
            this.loadOpenGlDriver();
        }

        // The splash decision reads PROP_SHOWSPLASH only after loadSafeModeProps has run, so safe
        // mode always suppresses the splash. The "nosplash" system property also suppresses it,
        // and so does a null image.
        boolean showSplash = splashImg != null
                && d_props.getBoolean(PROP_SHOWSPLASH)
                && System.getProperty("nosplash") == null;
        d_splash = showSplash ? new SplashScreen(splashImg) : null;

        // load required app-specific libraries
        loadLibraries();

        if (theUtil.testAny(options, OPT_NATIVE_LOGGING))
        {
            TeciLogging.tryInitNative();
        }

        // register the flatlaf packaged themes
        FlatLightLaf.installLafInfo();
        FlatIntelliJLaf.installLafInfo();
        FlatDarkLaf.installLafInfo();
        FlatDarculaLaf.installLafInfo();

        // set the Metal theme
        MetalLookAndFeel.setCurrentTheme(new guiTheme());

        // Attempt retrieving the LaF package from System variable, else using preference
        // note: this is NOT updating preferences.
        String lafName = getPreference(ThemeChooserMenu.PREF_LAF);
        // The "lafpackage" system property overrides the saved theme for this run only. Nothing is
        // written back to the preferences.
        String lafProp = System.getProperty("lafpackage", null);
        if (lafProp != null)
        {
            lafName = lafProp;
        }
        else if (lafProp == null && lafName == null)
        {
            // if all fails use default: Flat_Light
            lafName = FlatLightLaf.class.getName();
        }

        // setup Look and Feel
        try
        {
            LOGGER.log(Level.CONFIG, "Using LaF class name: " + lafName);
            // If the class cannot be loaded or applied, the failure is only logged and the
            // previously installed look and feel stays active.
            UIManager.setLookAndFeel(lafName);
            ThemeChooserMenu.updateUIKeys(lafName);
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, exp.toString(), exp);
        }

        // This must follow setLookAndFeel, because the NetBeans startup is keyed to the class of
        // the look and feel that is current at this point.
        this.installNBHighDPIFixes();

        // Set up javaFX for standalone mode
        new JFXPanel();

        // init document (singular document apps only)
        d_document = createDocument();

        // create mainframe before creating menus -- menus often get their enabling
        // codes from the main frame.
        createDefaultFrame();

        // hide the splash screen once the mainFrame has been rendered.
        d_mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e)
            {
                if (d_splash != null)
                {
                    d_splash.hideSplash();
                    d_splash = null;
                }
                // The listener removes itself, so the splash is hidden only on the first
                // windowOpened event.
                d_mainFrame.removeWindowListener(this);
            }
        });

        // The dispatcher is registered on the event thread, after the constructor returns.
        EventQueue.invokeLater(() -> {
            // make the numpad decimal key type the locale's decimal separator
            KeyEventDispatcher dispatcher = new DecimalReplacer();
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .addKeyEventDispatcher(dispatcher);
        });
    }

    public RenderComponent.ContextRequest getDefaultOpenGLContextRequest(IRenderSurface.Version minVersion)
    {
        return RenderPrefs.getDefaultOpenGLContextRequest(
                this.getPrefs(),
                minVersion);
    }

    private void installNBHighDPIFixes()
    {
        // Initialize the NetBeans plaf support for the current look and feel.
        Startup.run(UIManager.getLookAndFeel().getClass(), 0, null);

        // NetBeans has a high-dpi fix, but it breaks more than it fixes
        // so let's undo their theme initialization to the default
        this.uninstallNBSmoothScrollPane();
    }

    //
    // NetBeans High DPI Fixes
    //
    private void uninstallNBSmoothScrollPane()
    {
        UIDefaults defaults = UIManager.getDefaults();

        // Reset ScrollPaneUI  back to something that isn't NetBeans smooth scrolling
        String SCROLL_PANE_UI_CLASS_ID = "ScrollPaneUI";
        Object existingValue = defaults.get(SCROLL_PANE_UI_CLASS_ID);
        // The value is compared as a class-name string. Only the NetBeans smooth-scrolling UI is
        // replaced, and any other ScrollPaneUI the look and feel installed is left alone.
        if ("org.netbeans.swing.plaf.util.SmoothScrollPaneUI".equals(existingValue))
        {
            defaults.put(SCROLL_PANE_UI_CLASS_ID, "javax.swing.plaf.basic.BasicScrollPaneUI");
        }
    }

    /**
     * Rewrites the character of KEY_TYPED events produced while the numpad decimal key is down, so
     * that it matches the default locale's decimal separator. For example, under a German default
     * locale the key types ',' instead of '.'.
     */
    private static class DecimalReplacer implements KeyEventDispatcher
    {
        private Character d_currentChar;

        DecimalReplacer()
        {
            d_currentChar = null;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent e)
        {
            // never consumes the event; other listeners still receive it
            switch (e.getID())
            {
                case KeyEvent.KEY_TYPED:
                    if (d_currentChar != null)
                    {
                        e.setKeyChar(d_currentChar);
                    }
                    break;
                // Any other key press clears the replacement, so only keystrokes that start with
                // VK_DECIMAL are altered.
                case KeyEvent.KEY_PRESSED:
                    // remember the replacement character while the decimal key is pressed
                    if (e.getKeyCode() == KeyEvent.VK_DECIMAL)
                    {
                        d_currentChar = getDecimalSep();
                    }
                    else
                    {
                        d_currentChar = null;
                    }
                    break;
                case KeyEvent.KEY_RELEASED:
                    // stop overriding keystrokes when decimal key is released
                    if (e.getKeyCode() == KeyEvent.VK_DECIMAL)
                    {
                        d_currentChar = null;
                    }
                    break;
            }
            // Returning false means the event is never consumed, so normal dispatch continues with
            // the rewritten character.
            return false;
        }
        private static char getDecimalSep()
        {
            // decimal separator of the default locale's number format
            NumberFormat nf = NumberFormat.getInstance();
            DecimalFormatSymbols symbols =
                    ((DecimalFormat) nf).getDecimalFormatSymbols();
            return symbols.getDecimalSeparator();
        }
    }

    public SplashScreen getSplash()
    {
        return d_splash;
    }

    /**
     * @return true when this application is in safe mode.
     */
    public boolean isSafeMode()
    {
        return d_safeMode;
    }

    protected void loadSafeModeProps(TeciProps props)
    {
        props.set(PROP_SHOWSPLASH, false);
    }

    /**
     * Path.of is given the lazily resolved install folder, which must already be findable at this
     * point.
     */
    private boolean loadOpenGlDriver()
    {
        TeciProps prefs = this.getPrefs();
        Path installDir = Path.of(this.getInstallDir());
        return RenderPrefs.loadOpenGlDriver(prefs, installDir);
    }

    /**
     * Must be implemented by subclass.
     */
    protected abstract void loadLibraries();

    /**
     * Loads given native library. Tries the primary name first, then each of the
     * alternate names in order, logging each attempt. If none can be loaded, the error
     * from the first attempt is thrown.
     *
     * @param libName the primary library name
     * @param alternateNames library names to try if the primary fails
     */
    public static void loadLib(String libName, String... alternateNames)
    {
        // System.loadLibrary reports failures as UnsatisfiedLinkError, which is an Error. That is
        // why the attempts below catch Throwable rather than Exception.
        Consumer<String> tryLib = (lib) -> {
            LOGGER.log(Level.CONFIG, "loading native library " + lib + "...");
            System.loadLibrary(lib);
            LOGGER.log(Level.CONFIG, lib + " loaded.");
        };

        // try loading, on throw remember first.
        Throwable firstCaught = null;
        try
        {
            tryLib.accept(libName);
            return;
        }
        catch (Throwable t)
        {
            // Only the primary name's failure is kept. Failures of the alternates are discarded,
            // so the caller sees why the preferred library failed. For loadLib("a", "b", "c"), "a"
            // is tried first, then "b" and "c", and the error from "a" is thrown if all three
            // fail.
            firstCaught = t;
        }

        // try loading alternatives, on first load, return
        for (String lib : alternateNames)
        {
            try
            {
                tryLib.accept(lib);
                return;
            }
            catch (Throwable e)
            {}
        }

        // if here, all fails, throw error thrown originally (if present)
        if (firstCaught instanceof Error)
        {
            // firstCaught is never null here, because every successful attempt returns. Errors and
            // RuntimeExceptions are rethrown as they are, and anything else is wrapped.
            throw (Error) firstCaught;
        }
        else if (firstCaught instanceof RuntimeException)
        {
            throw (RuntimeException) firstCaught;
        }
        else
        {
            throw new RuntimeException(firstCaught);
        }
    }

    private void createDefaultFrame()
    {
        guiFrame mainFrame = new guiFrame();

        d_frameList.add(mainFrame);
        mainFrame.setTitle(d_appName);
        mainFrame.setCloseCommand(APP_QUIT_CMD);

        // The saved geometry is applied before the menu bar is built and before the frame is
        // published as d_mainFrame.
        this.loadFrameProps(mainFrame);

        mainFrame.setJMenuBar(createMenuBar());
        d_mainFrame = mainFrame;
    }

    public static Rectangle getVirtualBounds()
    {
        Rectangle virtualBounds = new Rectangle();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        for (GraphicsDevice gd : gs)
        {
            GraphicsConfiguration[] gc = gd.getConfigurations();
            for (GraphicsConfiguration gci : gc)
            {
                virtualBounds = virtualBounds.union(gci.getBounds());
            }
        }
        // A zero-sized union falls back to the primary screen size reported by the Toolkit.
        if (virtualBounds.width == 0 || virtualBounds.height == 0)
        {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            return new Rectangle(d);
        }
        return virtualBounds;
    }

    /**
     * Applies the saved size, location and extended state to the given guiFrame,
     * keeping the frame within the screen bounds.
     *
     * @param frame the frame to configure
     */
    protected void loadFrameProps(guiFrame frame)
    {
        // Get session properties from last run
        Integer offx = d_props.get(PROP_OFFSET_X);
        Integer offy = d_props.get(PROP_OFFSET_Y);
        // A width or height of -1 is the default and means no saved size, so the frame falls back
        // to MAIN_FRAME_RATIO.
        int width = d_props.getInt(PROP_SIZE_WIDTH);
        int height = d_props.getInt(PROP_SIZE_HEIGHT);

        int extendedState = d_props.getInt(PROP_EXTENDED_STATE);

        Rectangle globalBounds = null;
        // The default posibility is if the application props exists
        if (width > 0 && height > 0)
        {
            // keep frame size the same so long as it is in range
            if (globalBounds == null)
            {
                globalBounds = getVirtualBounds();
            }
            // A saved size is shrunk to fit the combined screen area. For example, 3000x2000 on a
            // single 1920x1080 screen becomes 1920x1080.
            width = Math.min(globalBounds.width, width);
            height = Math.min(globalBounds.height, height);

            if (width <= 0 || height <= 0)
            {
                frame.setSize(MAIN_FRAME_RATIO);
            }
            else
            {
                frame.setSize(width, height);
            }
        }
        else
        {
            // use "close-enough" value
            frame.setSize(MAIN_FRAME_RATIO);
        }

        // The offsets have no default and are null until a bounds has been saved. In that case the
        // frame is centred.
        if (offx != null && offy != null)
        {
            if (globalBounds == null)
            {
                globalBounds = getVirtualBounds();
            }

            // keep it in range
            int maxx = globalBounds.x + globalBounds.width - frame.getSize().width;
            int maxy = globalBounds.y + globalBounds.height - frame.getSize().height;
            int minx = globalBounds.x;
            int miny = globalBounds.y;

            // The location is clamped against the frame's applied size, which is why the size is
            // set first. For example, with bounds (0,0,1920,1080), a 1000-wide frame and a saved x
            // of 1500, x becomes 920. If the frame is wider than the bounds, maxx drops below minx
            // and the minimum check is tested first.
            if (offx < minx)
            {
                offx = minx;
            }
            else if (offx > maxx)
            {
                offx = maxx;
            }
            if (offy < miny)
            {
                offy = miny;
            }
            else if (offy > maxy)
            {
                offy = maxy;
            }
            frame.setLocation(offx, offy);
        }
        else
        {
            frame.center();
        }

        // The extended state is applied after the size and location have been set.
        frame.setExtendedState(extendedState);
    }

    /**
     * Stores the last bounds and extended state of the given frame in the preferences.
     */
    protected void saveFrameProps(guiFrame frame)
    {
        if (frame == null)
        {
            return;
        }

        guiFrame.FrameProps props = frame.getFrameProps();

        // save bounds if available.
        Rectangle bounds = props.lastBounds;
        // When no bounds were recorded, the earlier saved size and offset keep their values and
        // only the extended state is updated.
        if (bounds != null)
        {
            d_props.set(PROP_OFFSET_X, bounds.x);
            d_props.set(PROP_OFFSET_Y, bounds.y);
            d_props.set(PROP_SIZE_WIDTH, bounds.width);
            d_props.set(PROP_SIZE_HEIGHT, bounds.height);
        }

        d_props.set(PROP_EXTENDED_STATE, props.lastExtendedState);
    }

    /**
     * Allows to create custom menu bars.
     */
    public JMenuBar createMenuBar()
    {
        return new JMenuBar();
    }

    public JFrame getMainFrame()
    {
        return d_mainFrame;
    }

    /**
     * Returns application name
     */
    public String getAppName()
    {
        return d_appName;
    }

    @Override
    public String toString()
    {
        return this.getAppName();
    }

    /**
     * Creates a new frame for this application. Returns newly created frame.
     */
    public guiFrame createFrame()
    {
        guiFrame frame = new guiFrame();
        addFrame(frame);
        return frame;
    }

    /**
     * Adds a (existing) frame to this application.
     */
    public void addFrame(JFrame frame)
    {
        // The new frame reuses the main frame's icons, so the main frame must already exist.
        frame.setIconImages(d_mainFrame.getIconImages());
        d_frameList.add(frame);
    }

    /**
     * Adds an editor's commands to the application.
     */
    public void addEditor(Editor ed)
    {
        Command[] commands = ed.getCommands();
        d_commands = Command.merge(d_commands, commands);
    }

    /**
     * Adds a command to the application. No check is done to assure that given command
     * is new.
     */
    public void addCommand(Command c)
    {
        // The array is replaced rather than grown in place, so any array obtained earlier is not
        // changed.
        List<Command> v = new ArrayList<>(Arrays.asList(d_commands));
        v.add(c);
        d_commands = v.toArray(new Command[v.size()]);
    }

    /**
     * Loads a menu from the given file. Default behavior is to do nothing.
     */
    public void loadMenu(String menuFile)
    {
    };

    /** Loads a toolbar from given file */
    public void loadToolbar(String menuFile)
    {
    };

    public void setActiveView(View view)
    {
        d_activeView = view;
    }

    public View getActiveView()
    {
        return d_activeView;
    }

    /** 
     * Returns the command specified by the given name, or null none found.
     * @param name the name of the command to retreive.
     */
    public Command getCommand(String name)
    {
        Command cmd = null;
        // The loop does not stop at the first match, so with duplicate names the command added
        // last wins. addCommand does not reject duplicates.
        for (int i = 0; i < d_commands.length; i++)
        {
            if (d_commands[i].name().equals(name))
            {
                cmd = d_commands[i];
            }
        }
        return cmd;
    };

    public void createView(Document doc)
    {
    }

    /**
     * Creates a Document for this application. Subclasses may override this method; it
     * is meant for single document apps. Default behavior is to return a null Document.
     */
    public Document createDocument()
    {
        return null;
    }

    public Document getDocument()
    {
        return d_document;
    }

    /**
     * Displays given error message for this app.
     */
    public void error(String message)
    {
        this.error(getAppName(), message);
    }

    /**
     * Displays given guiError for this app.
     */
    public void error(guiError error)
    {
        this.error(getAppName(), error);
    }

    /**
     * Displays given error message.
     */
    public void error(String title, String message)
    {
        this.error(title, new guiError()
        {
            @Override
            public String getMessage()
            {
                return message;
            }
        });
    }

    /**
     * Displays given error.
     */
    public void error(String title, guiError error)
    {
        Runnable showMessage = new Runnable()
        {
            @Override
            public void run()
            {
                JOptionPane.showMessageDialog(
                        d_mainFrame,
                        error.getMessage(),
                        title,
                        JOptionPane.ERROR_MESSAGE);
            }
        };

        try
        {
            // invokeAndWait cannot be called from the event thread, so the dialog runs directly
            // there. From other threads, the caller blocks until the dialog is dismissed.
            if (SwingUtilities.isEventDispatchThread())
            {
                showMessage.run();
            }
            else
            {
                SwingUtilities.invokeAndWait(showMessage);
            }
        }
        catch (Exception e)
        {
            // Interruption or a failure inside the dialog is only logged and never reaches the
            // caller.
            TeciLogging.logUnhandledException(e);
        }
    }

    /**
     * Displays error specified by given constant (definable in subclass)
     */
    public void error(int errorNum)
    {
    }

    /**
     * This overload always throws. Use quit(boolean).
     */
    public final void quit() throws Exception
    {
        throw new Exception("This method is gone. Use the other quit() method now.");
    }

    /**
     * Closes the application after saving the preferences and keyboard accelerators.
     * The 'allowCancel' parameter is not used in this implementation.
     */
    public void quit(boolean allowCancel)
    {
        // This must run on the event thread. The assert is checked only when assertions are
        // enabled.
        assert EventQueue.isDispatchThread();

        // ask app to save all preferences
        savePreferences();

        // save keyboard accelerators
        saveKeyboardAccelerators();

        // call system exit
        Platform.exit();
        // Preferences and accelerators are saved before JavaFX is stopped and the JVM exits.
        // Nothing after this line runs.
        System.exit(0);
    }

    public static Application getApp()
    {
        return s_theApp;
    }

    public static Optional<Application> getAppOptional()
    {
        return Optional.ofNullable(s_theApp);
    }

    public static GraphicsConfiguration getDefaultGraphicsConfiguration()
    {
        return s_defGC.get(() -> {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gd = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gd.getDefaultConfiguration();
            return gc;
        });
    }

    public List<WaitCursorMgr> getWaitMgrs()
    {
        // The lock is the Vector's own monitor, which its add and remove also use, so the copy
        // does not race with them. Frames without a wait manager are skipped, and callers work on
        // the copy.
        synchronized (d_frameList)
        {
            List<WaitCursorMgr> mgrs = new ArrayList<>(d_frameList.size());
            for (JFrame frame : d_frameList)
            {
                WaitCursorMgr mgr = guiUtil.getWaitMgr(frame);
                if (mgr != null)
                {
                    mgrs.add(mgr);
                }
            }
            return mgrs;
        }
    }

    public void performWaitOp(Consumer<WaitCursorMgr> op)
    {
        getWaitMgrs().forEach(op);
    }

    /**
     * Begins the wait cursor on all frames of this application.
     */
    public void beginWaitCursor()
    {
        performWaitOp(mgr -> mgr.beginWaitCursor());
    }

    /**
     * Begins the wait cursor on all frames of this application.
     *
     * @param delay passed to each frame's wait cursor manager
     */
    public void beginWaitCursor(boolean delay)
    {
        performWaitOp(mgr -> mgr.beginWaitCursor(delay));
    }

    /**
     * Begins the wait cursor on all frames of this application.
     *
     * @param delay passed to each frame's wait cursor manager
     */
    public void beginWaitCursor(int delay)
    {
        performWaitOp(mgr -> mgr.beginWaitCursor(delay));
    }

    public boolean isInputBlocking(Component c)
    {
        WaitCursorMgr mgr = guiUtil.getWaitMgr(c);
        return mgr != null && mgr.isInputBlocked();
    }

    /**
     * Ends the wait cursor on all frames of this application.
     */
    public void endWaitCursor()
    {
        performWaitOp(mgr -> mgr.endWaitCursor());
    }

    /**
     * Removes given frame from set of applications frame.
     */
    public void removeFrame(JFrame frame)
    {
        d_frameList.remove(frame);
    }

    /**
     * Returns active frame for this application.
     */
    public JFrame getActiveFrame()
    {
        // With no active view set, the first guiFrame whose view is null matches. The main frame
        // is returned when nothing matches.
        for (JFrame frame : d_frameList)
        {
            if (frame instanceof guiFrame && ((guiFrame) frame).getView() == d_activeView)
            {
                return frame;
            }
        }

        return d_mainFrame;
    }

    public void saveKeyboardAccelerators()
    {
    };

    /**
     * Save all preferences to file, persist. Default bahavior is to 'pack up' then write.
     */
    public void savePreferences()
    {
        // save main frame
        if (d_mainFrame instanceof guiFrame)
        {
            // Only the main frame's geometry is persisted. Other frames are not saved here.
            saveFrameProps((guiFrame) d_mainFrame);
        }

        savePrefsToDisk();
    }

    /**
     * This method may be used to save preferences to disk without calling other
     * methods. Ie: used when application may otherwise be in a bad state and we merely
     * wish to save prefs to file. <br>
     * CAUTION: This method is public for specific uses of recovery from an invalid
     * state. Use of this method might result in loss of preferences.
     */
    public void savePrefsToDisk()
    {
        String filename = this.getPropertyFilename();
        try
        {
            File f = new File(filename);
            File parent = f.getParentFile();
            // The folder is created on demand. An IOException is logged and swallowed, so callers
            // cannot tell that the save failed.
            if (!parent.exists() && !parent.mkdirs())
            {
                throw new FileNotFoundException("Unable to create folder: " + parent);
            }
            OrderedProperties orderedProps = new OrderedProperties(d_props);
            try (FileOutputStream out = new FileOutputStream(filename))
            {
                orderedProps.store(out, null);
            }
        }
        catch (IOException e)
        {
            LOGGER.log(Level.SEVERE, "Error saving preferences to file: " + filename);
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }
    }

    /**
     * Loads the *.props preferences files from disk.
     */
    public void readPreferences()
    {
        try
        {
            d_props = loadPreferences(d_appName);
        }
        catch (IOException e)
        {
            LOGGER.log(Level.INFO, "Error retrieving preferences: " + e.getMessage());
            LOGGER.log(Level.INFO, "Using default preferences.");

            d_props = new TeciProps(null);
        }
    }

    protected static TeciProps loadPreferences(String appName) throws IOException
    {
        // try to load shared properties first
        TeciProps sharedProps = new TeciProps(null);

        // The shared file under PROGRAMDATA is loaded first and becomes the fallback for the
        // per-user file under APPDATA. Keys in the user file override shared ones.
        String sharedPropsFilename = getPrefsProgramDataFilename(appName);
        File sharedPropsFile = new File(sharedPropsFilename);
        if (sharedPropsFile.exists())
        {
            try (FileInputStream in = new FileInputStream(sharedPropsFile))
            {
                sharedProps.load(in);
            }
        }

        // second, try to load user's props,
        TeciProps localProps = new TeciProps(sharedProps);
        String localPropsFilename = getPrefsFilename(appName);
        File localPropsFile = new File(localPropsFilename);
        if (localPropsFile.exists())
        {
            try (FileInputStream in = new FileInputStream(localPropsFile))
            {
                localProps.load(in);
            }
        }

        // if neither exists, throw error
        if (!localPropsFile.exists() && !sharedPropsFile.exists())
        {
            // This is thrown only when neither file exists. readPreferences then falls back to
            // empty preferences. An unset PROGRAMDATA or APPDATA variable instead makes getEnvDir
            // throw NullPointerException, which readPreferences does not catch.
            throw new IOException();
        }

        return localProps;
    }

    /**
     * Update the current session preferences with those from command line, always
     * preferring the latter. Only arguments starting with "-D" are used; all others
     * are ignored.
     *
     * @param cmdLineArgs the program arguments.
     */
    public void updatePreferences(String cmdLineArgs[])
    {
        for (int i = 0; i < cmdLineArgs.length; i++)
        {
            String arg = cmdLineArgs[i];

            // Only look for args using the following passing format:
            //      -Dname=value
            if (arg.startsWith("-D"))
            {
                // The limit of 2 keeps any further '=' in the value, so "-Dkey=a=b" stores "a=b"
                // under "key". A bare "-Dflag" yields one element and stores the empty string.
                String[] props = arg.substring(2).split("=", 2);
                if (props.length == 1)
                {
                    d_props.setProperty(props[0], "");
                }
                else if (props.length == 2)
                {
                    d_props.setProperty(props[0], props[1]);
                }
            }
        }
    }

    /**
     * Retrieve a String preference for given property name.
     *
     * @param name Name of the property
     * @return The property String
     */
    public String getPreference(String name)
    {
        return d_props.getProperty(name);
    }

    /**
     * Retrieve a boolean preference for given property name.
     *
     * @param name Name of the property
     * @return the property boolean
     */
    public boolean getBooleanPreference(String name)
    {
        // Boolean.valueOf yields true only for "true" in any case. A missing key or any other text
        // gives false.
        return Boolean.valueOf(getPreference(name));
    }

    public TeciProps getPrefs()
    {
        return d_props;
    }

    /**
     * Set specified String preference (in the underlying TeciProps object) for given
     * property name.
     *
     * @param name The property name
     */
    public void setPreference(String name, String value)
    {
        d_props.setProperty(name, value);
    }

    /**
     * Set specified boolean preference (in the underlying TeciProps object) for given
     * property name.
     *
     * @param name The property name
     */
    public void setBooleanPreference(String name, boolean value)
    {
        setPreference(name, Boolean.valueOf(value).toString());
    }

    public String getWorkingDir()
    {
        return getPreference("WorkingDir");
    }

    public void setWorkingDir(String dir)
    {
        setPreference("WorkingDir", dir);
    }

    /**
     * This command will close all user frames of this app. If it is unable to close a
     * frame it will not close any others past that point.
     */
    public static class CloseAllFramesCmd extends AbstractCommand
    {
        public CloseAllFramesCmd()
        {
            super("Close all windows", "");
        }

        @Override
        public void execute()
        {
            super.execute();
            Application app = Application.getApp();

            // close in reverse order so that dependencies are made clear
            int max = app.d_frameList.size();
            // Frames are visited from the end, so frames added later close first. Index access
            // from the end also stays valid if closing a frame removes it from the list.
            for (int i = max - 1; i >= 0; i--)
            {
                JFrame frame = app.d_frameList.get(i);

                // don't try to close the main frame...
                if (frame == app.d_mainFrame)
                {
                    continue;
                }

                // Frames that are not guiFrames are skipped and stay open.
                if (frame instanceof guiFrame)
                {
                    if (!((guiFrame) frame).close())
                    {
                        // The first frame that refuses to close stops the loop and breaks the
                        // command chain. Frames with lower indices stay open.
                        d_breakCommandChain = true;
                        break;
                    }
                }
            }
        }
    }

    public static class AppQuitCommand extends CommandAction
    {
        public AppQuitCommand()
        {
            super(Intl.intl("Exit"), "");
            putValue(Action.SHORT_DESCRIPTION, "Exit");
            putValue(Action.LONG_DESCRIPTION, "Exit the application.");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Application.getApp().quit(true);
        }
    }

    public static class OptionsCmd extends AbstractCommand
    {
        public OptionsCmd()
        {
            super("Options...", "graphics/Preferences16.gif");
        }

        @Override
        public void execute()
        {
        }

        @Override
        public boolean isEnabled()
        {
            return false;
        }

        @Override
        public String helpText()
        {
            return "Edit application options.";
        }
    }

    /**
     * Helper method for getting the path of a resource file relative to the resource paths.
     */
    public String getResourceFile(String relativeFile)
    {
        return d_resourcePaths.get(relativeFile);
    }

    public ResourcePaths getResourcePaths()
    {
        return d_resourcePaths;
    }

    protected String getPropertyFilename()
    {
        String dir = getPrefsFilename(getAppDataDir(), getAppName());
        LOGGER.log(Level.INFO, "Using properties file: " + dir);
        return dir;
    }

    public static String getPrefsFilename(String appDataDir, String appName)
    {
        // appDataDir must already end with a separator, and getEnvDir guarantees it. For example,
        // with APPDATA set to "C:\Data" and the app named "Foo", the result is
        // "C:\Data\Foo\Foo.props".
        return appDataDir + appName + ".props";
    }

    public static String getPrefsFilename(String appName)
    {
        return getPrefsFilename(getAppDataDir(appName), appName);
    }

    public static String getPrefsProgramDataFilename(String appName)
    {
        return getPrefsFilename(
                getEnvDir(appName, "PROGRAMDATA"),
                appName);
    }

    /**
     * Get full path of the application data directory for this application.
     *
     * @return the directory path, ending with a separator
     */
    public String getAppDataDir()
    {
        return getAppDataDir(this.getAppName());
    }

    public static String getAppDataDir(String appName)
    {
        return getEnvDir(appName, "APPDATA");
    }

    public static String getTempAppDataDir()
    {
        String systemTempDir = System.getProperty("java.io.tmpdir");
        // The process id keeps concurrent instances in separate folders, for example
        // <tmp>/Foo/1234.
        long pid = ProcessHandle.current().pid();

        Application app = Application.getApp();
        if (app != null)
        {
            return systemTempDir + File.separator + app.getAppName() + File.separator + pid;
        }
        else
        {
            return systemTempDir + File.separator + "melvotra" + File.separator + pid;
        }
    }

    public String getProgramDataDir()
    {
        return getProgramDataDir(this.getAppName());
    }

    public String getProgramDataDir(String appName)
    {
        // This resolves to ALLUSERSPROFILE\Application Data\<appName>\, or to
        // ALLUSERSPROFILE\Application Data\ when appName is null.
        String appData = "Application Data";
        if (appName != null)
        {
            appData += File.separator + appName;
        }
        return getEnvDir(appData, "ALLUSERSPROFILE");
    }

    private static String getEnvDir(String appName, String envKey)
    {
        String dirSep = File.separator;

        // An unset variable throws NullPointerException whatever envKey is. The result always ends
        // with a separator, and it has the app name appended unless appName is null.
        String env = System.getenv(envKey);
        if (env == null)
        {
            throw new NullPointerException("Unable to locate APPDATA folder.");
        }
        String dir = env + dirSep;
        if (appName == null)
        {
            return dir;
        }
        else
        {
            return dir + appName + dirSep;
        }
    }

    public abstract boolean isInstallFolder(File folder);

    protected boolean isInstallFolderDefault(File f)
    {
        return IOUtil.testFolderContainsAll(f, "lib", "third-party");
    }

    private String findInstallFolder()
    {
        String applicationDir = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        LOGGER.log(Level.INFO, "Code Source: " + applicationDir);

        // un-mangle any URL encoded characters
        applicationDir = URLDecoder.decode(applicationDir, StandardCharsets.UTF_8);

        // A jar location is reduced to its folder. A class-folder location gets the class's
        // package path appended and is then reduced to the package folder.
        if (applicationDir.endsWith(".jar"))
        {
            // strip jar name
            applicationDir = new File(applicationDir).getParent();
        }
        else
        {
            // strip this file's location--presumes class file
            applicationDir = applicationDir + this.getClass().getName().replace('.', '/');
            applicationDir = new File(applicationDir).getParent();
        }

        // The search walks up parent folders until isInstallFolder accepts one, and returns null
        // at the filesystem root.
        File currentDir = new File(applicationDir);
        while (currentDir != null)
        {
            if (isInstallFolder(currentDir))
            {
                return currentDir.getPath();
            }
            currentDir = currentDir.getParentFile();
        }
        return null;
    }

    public String getInstallDir()
    {
        // A null result is not remembered, so every call repeats the search until a folder is
        // found.
        if (d_installDir == null)
        {
            d_installDir = findInstallFolder();
            LOGGER.log(Level.INFO, "Install Folder: " + d_installDir);
        }
        return d_installDir;
    }

    public void registerHorizontalViewToolbar(Component toolbar)
    {
        // if not new entry, nothing more to do.
        if (d_viewToolbars.add(toolbar))
        {
            // The set holds its toolbars weakly, so discarded toolbars drop out. add returns false
            // for a toolbar that is already registered, so re-registering does nothing.
            List<Component> comps;
            // A synchronized set must be locked by hand while it is iterated, which is why the
            // copy is made under the lock.
            synchronized (d_viewToolbars)
            {
                // make sure all components are still here and copy reference.
                comps = new ArrayList<>(d_viewToolbars);
            }
            Runnable adjustHeight = () -> {
                // Every registered toolbar gets the tallest preferred height. For example, heights
                // 28 and 34 both become 34. If the set is empty or every height is 0, nothing
                // changes.
                int maxHeight = comps.stream().mapToInt(c -> c.getPreferredSize().height).max().orElse(0);
                if (maxHeight != 0)
                {
                    comps.forEach(c -> c.setPreferredSize(new Dimension(c.getPreferredSize().width, maxHeight)));
                }
            };

            if (EventQueue.isDispatchThread())
            {
                adjustHeight.run();
            }
            else
            {
                // We might be in the middle of creating a component so the preferred
                // size of the toolbar will not be available yet.
                EventQueue.invokeLater(adjustHeight);
            }
        }
    }
}
