/*
 * A read-only view of a plotted series: its bounds, an index stream with x and y lookups by index,
 * and its drawing style.
 */
package melvotra.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

public interface ISeries {
    double getMinX();
    double getMaxX();
    double getMinY();
    double getMaxY();
    IntStream getIndexes();
    IntToDoubleFunction getX();
    IntToDoubleFunction getY();
    String getName();
    Color getColor();
    int getMarkType();
    int getLineType();
    int getWeight();
    int getId();
    boolean isDataValid();
}
