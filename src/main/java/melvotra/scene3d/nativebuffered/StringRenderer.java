package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.Native;

/**
 * 3D Text (unidirectional transparent text which faces the camera) rendered at a world space position
 */
public class StringRenderer extends Object3D implements IRenderable
{
    private static final long serialVersionUID = 2868802007167842990L;

    public enum Offset
    {
        MIN,
        MAX,
        CENTER
    }

    public enum Justification
    {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Each constant is passed to Native.manager to name the native method to invoke.
     */
    private enum Methods
    {
        setRenderer,
        setString,
        setLocation,
        getBounds,
        setColor,
        setJustification,
        setAnchor
    }

    public StringRenderer()
    {
        super();
    }
    protected StringRenderer(Integer key, long cptr)
    {
        super(key, cptr);
    }

    @Override
    @SuppressWarnings({ "rawtypes" })
    public Class resolveNativeClass()
    {
        return StringRenderer.class;
    }

    /**
     * A convenience form that computes into a new BoundsCalculator and returns only the box.
     */
    public AABox getBounds(Camera camera, boolean include2dText) { return getBounds(new BoundsCalculator(), camera, include2dText).getBounds(); }

    /**
     * Get the bounds of the StringRenderer object<br>
     * Notes<br>
     * The bounds are the local space orthogonal bounds of the object<br>
     * The 2D text can be included and indicates that the bounds should be inflated
     *
     * @param bc            bounds calculator
     * @param camera        camera
     * @param include2dText includes 2d text
     * @return bounds calculator after bounds computation
     */
    public BoundsCalculator getBounds(BoundsCalculator bc, Camera camera, boolean include2dText)
    {
        // The passed calculator is filled natively and returned as the same instance.
        Native.manager.execMethod(StringRenderer.class, this, Methods.getBounds, new Object[]{bc, camera, include2dText});
        return bc;
    }
    public void setColor(Color c)
    {
        if (c == null)
        {
            // A null colour sends only a false flag, with no components.
            Native.manager.execMethod(StringRenderer.class, this, Methods.setColor, new Object[]{false});
        }
        else
        {
            // Components above 127 become negative Java bytes with the same bit pattern, so 200 is
            // sent as -56.
            Native.manager.execMethod(StringRenderer.class, this, Methods.setColor, new Object[]{true, (byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue(), (byte) c.getAlpha()});
        }
    }
    public void setRenderer(TextRenderer tr) { Native.manager.execMethod(StringRenderer.class, this, Methods.setRenderer, new Object[]{tr}); }
    public void setLocation(Point3d loc)     { Native.manager.execMethod(StringRenderer.class, this, Methods.setLocation, new Object[]{loc.x, loc.y, loc.z}); }
    /** This is the string displayed */
    public void setString(String str)        { Native.manager.execMethod(StringRenderer.class, this, Methods.setString, new Object[]{str}); }
    /**
     * Sent as an ordinal, so reordering Justification changes the values sent.
     */
    public void setJustification(Justification jst) { Native.manager.execMethod(StringRenderer.class, this, Methods.setJustification, new Object[]{jst.ordinal()}); }
    /**
     * The coordinates are narrowed from double to float.
     */
    public void setAnchor(Point3d anchor)    { setAnchor((float)anchor.x, (float)anchor.y, (float)anchor.z); }

    /**
     * The point on the text which becomes the anchor for locating the text<br>
     * These coordinates should be expressed in string pixel dimension space
     * @param x x
     * @param y y
     * @param z z
     */
    public void setAnchor(float x, float y, float z) { Native.manager.execMethod(StringRenderer.class, this, Methods.setAnchor, new Object[]{x, y, z}); }
}
