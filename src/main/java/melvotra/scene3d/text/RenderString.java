/*
 * Immutable description of one drawn string: its text, color, placement transform, justification,
 * anchor point, padding, and an optional parent object with the offset it attaches at.
 */
package melvotra.scene3d.text;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.scene3d.nativebuffered.Object3D;

public class RenderString {
    public enum Justification {
        LEFT,
        CENTER,
        RIGHT,
    }

    public enum Offset {
        MIN,
        MAX,
        CENTER,
    }

    public final String text;
    public final Color color;
    public final Matrix4d transform;
    public final Justification justification;
    public final Point3d anchor;
    /**
     * The caller's array is kept by reference; IDimensionLabelSrc passes four entries of 8.
     */
    public final int[] padding;
    public final Object3D parent;
    public final Offset parentOffset;

    public RenderString(String text, Color color, Matrix4d transform, Justification justification,
                        Point3d anchor, int[] padding, Object3D parent, Offset parentOffset) {
        this.text = text;
        this.color = color;
        this.transform = transform;
        this.justification = justification;
        this.anchor = anchor;
        this.padding = padding;
        this.parent = parent;
        // A null offset defaults to MAX, so parentOffset is never null, even when parent is.
        this.parentOffset = parentOffset != null ? parentOffset : Offset.MAX;
    }
}
