/*
 * Immutable font description made of a face name, a point size and a 2D or 3D mode.
 */
package melvotra.scene3d.text;

import melvotra.scene3d.nativebuffered.TextRenderer;

public class RenderFont {
    public enum Mode {
        MODE_2D,
        MODE_3D,
    }

    public final String faceName;
    public final float size;
    public final Mode mode;

    public RenderFont() {
        // Defaults to a 12-point 2D font.
        this(12, Mode.MODE_2D);
    }

    public RenderFont(float size, Mode mode) {
        // The face comes from the text renderer's default font.
        this(TextRenderer.getDefaultFont(), size, mode);
    }

    public RenderFont(String faceName, float size, Mode mode) {
        this.faceName = faceName;
        this.size = size;
        this.mode = mode;
    }
}
