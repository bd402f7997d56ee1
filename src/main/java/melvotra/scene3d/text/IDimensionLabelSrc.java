/*
 * Turns measured dimensions into screen labels, where each dimension is a 3D point paired with a
 * length in meters. Implementers supply only the pairs. The default method passes them through the
 * static helpers, which build one left-justified RenderString per pair, translated to its point
 * and formatted in the requested unit. The helpers then wrap that list in a ListTextSrc that
 * carries the shared 16-point 2D attributes with depth testing off.
 */
package melvotra.scene3d.text;

import java.awt.Color;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Pair;

public interface IDimensionLabelSrc {
    RenderFont DIMENSION_FONT = new RenderFont(16, RenderFont.Mode.MODE_2D);
    TextAttrs DIMENSION_ATTRS = new TextAttrs(DIMENSION_FONT, false);

    List<Pair<Point3d, Double>> getDimensions();

    static List<RenderString> getLabels(List<Pair<Point3d, Double>> dimensions,
                                        Unit displayUnit, Color color) {
        return dimensions.stream()
                .map(label -> {
                    final Matrix4d transform = new Matrix4d();
                    transform.setIdentity();
                    // Only the translation is set and rotation stays identity, so each label is
                    // placed at its point without being turned.
                    transform.setTranslation(
                            new Vector3d(label.v1.x, label.v1.y, label.v1.z)
                    );
                    // The raw double is always treated as meters, whatever unit it is shown in.
                    final String displayText = Global.format(
                            new UnitDouble(label.v2, SI.METER),
                            displayUnit, 1);
                    // The anchor is at the origin, padding is 8 on all four sides and there is no
                    // parent; the null offset becomes MAX inside RenderString.
                    return new RenderString(
                            displayText, color,
                            transform,
                            RenderString.Justification.LEFT, new Point3d(),
                            new int[]{8, 8, 8, 8},
                            null, null
                    );
                }).toList();
    }

    static IDisplayableTextSrc getLabelTextSrc(List<Pair<Point3d, Double>> dimensions,
                                               Unit displayUnit, Color color) {
        return new ListTextSrc(
                getLabels(dimensions, displayUnit, color),
                DIMENSION_ATTRS
        );
    }

    default IDisplayableTextSrc getLabelTextSrc(Unit displayUnit, Color color) {
        return getLabelTextSrc(getDimensions(), displayUnit, color);
    }
}
