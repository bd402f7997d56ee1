package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;

import melvotra.gui.Application;
import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;

/**
 * A native text renderer. StringRenderer instances refer to it to draw their strings.
 */
public class TextRenderer extends Object3D implements IRenderable
{
    /** 2D render mode */
    public static final int MODE_2D = 0;
    /** 3D render mode */
    public static final int MODE_3D = 1;

    /**
     * Resolved to a real path by getDefaultFont.
     */
    private static final String DEFAULT_FACE_NAME = "Code2003Miao.ttf";

    static
    {
        // Types are registered once when the class loads, before any instance is created.
        nb3dUtil.registerTypes();
    }

    private enum Methods
    {
        setRenderSurface,
        setFace,
        setFontColor,
        setFontSize,
        setMode,
        getMode,
        setPadding,
    }

    @Override
    @SuppressWarnings({ "rawtypes" })
    public Class resolveNativeClass()
    {
        return TextRenderer.class;
    }

    private static final long serialVersionUID = 6324584809034377998L;
    /**
     * Lookup order is the application resource file, or a working-directory file when there is no
     * application. Next comes the classpath resource under lib/. As a last resort the relative
     * "lib/" path is returned unchecked.
     */
    public static String getDefaultFont()
    {
        Optional<Application> optApp = Application.getAppOptional();
        File f = optApp.map((app) -> new File(app.getResourceFile(DEFAULT_FACE_NAME))).orElseGet(() -> new File(DEFAULT_FACE_NAME));
        if (f.exists()) return f.getAbsolutePath();
        URL fonturl = TextRenderer.class.getResource("lib/" + DEFAULT_FACE_NAME);
        if (fonturl == null) return("lib/" + DEFAULT_FACE_NAME);


        String rawPath = fonturl.getFile();
        // Resource URLs are percent-encoded, so for example "%20" is decoded back to a space.
        File defaultFont = new File(URLDecoder.decode(rawPath, StandardCharsets.UTF_8));
        return defaultFont.getPath();
    }

    /**
     * New instances start with the default face, black text, size 12, zero padding and 2D mode.
     */
    public TextRenderer()
    {
        super();
        setFace(getDefaultFont());
        setFontColor(Color.BLACK);
        setFontSize(12f);
        setPadding(new int[] {0,0,0,0});
        setMode(MODE_2D);
    }

    protected TextRenderer(Integer key, long cptr)
    {
        super(key, cptr);
    }

    private void exec(Methods method, Object... args) { Native.manager.execMethod(TextRenderer.class, this, method, args); }
    @SuppressWarnings("unchecked")
    private <T> T exec(Methods method, Class<T> retType, Object... args) { return Native.manager.execGet(TextRenderer.class, this, method, retType, args); }
    /**
     * The given function reads the native reply, as getMode does with readInt.
     */
    private <T> T exec(Methods method, Function<NativeManager, T> get, Object... args) { return Native.manager.exec(TextRenderer.class, this, method, get, args); }

    /**
     * A RenderSurface is the interactive graphics context
     *
     * @param surface   the render surface
     */
    public void setGraphicsContext(IRenderSurface surface) { exec(Methods.setRenderSurface, surface); }

    /**
     * Changes the render mode
     *
     * @param mode    render mode
     */
    public void setMode(int mode) { exec(Methods.setMode, mode); }

    /**
     * Returns the render mode
     *
     * @param mode    render mode
     * @return mode concrete render mode
     */
    public int getMode(int mode) { return exec(Methods.getMode, ABufferedNativeStream::readInt); }

    /**
     * Set the native handle to the face for drawing text<br>
     * This is a "facename" which is the native handle to the font file
     * @param face native handle to the face
     */
    public void setFace(String face) { exec(Methods.setFace, face); }

    /**
     * Set the font color
     * @param c font color
     */
    public void setFontColor(Color c) { exec(Methods.setFontColor, c); }

    /**
     * Set the font size
     * @param size font size
     */
    public void setFontSize(float size) { exec(Methods.setFontSize, size); }

    /**
     * Set padding around strings
     * @param padding left, top, right, bottom
     */
    public void setPadding(int[] padding) { exec(Methods.setPadding, padding); }
}
