package melvotra.scene3d.text;

/**
 * Holds text attributes which apply to an entire set of text,
 * as opposed to individual RenderStrings.
 */
public class TextAttrs {
    public final RenderFont font;
    public final boolean depthTest;

    /**
     * Default is a 12-point 2D font with depth testing on.
     */
    public TextAttrs() {
        this(new RenderFont(), true);
    }

    public TextAttrs(RenderFont font, boolean depthTest) {
        this.font = font;
        this.depthTest = depthTest;
    }
}
