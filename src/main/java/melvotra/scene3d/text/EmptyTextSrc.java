/*
 * A shared text source that yields no strings and default text attributes.
 */
package melvotra.scene3d.text;

import java.util.Collections;
import java.util.List;

import melvotra.scene3d.geom.IDisplayProps;

/**
 * Singleton for empty text
 */
public class EmptyTextSrc implements IDisplayableTextSrc {
    public static final EmptyTextSrc INSTANCE = new EmptyTextSrc();

    @Override
    public List<RenderString> getStrings(IDisplayProps displayProps) {
        return Collections.emptyList();
    }

    @Override
    public TextAttrs getAttrs() {
        // Builds a fresh default each call: a 12-point 2D font with depth testing on.
        return new TextAttrs();
    }
}
