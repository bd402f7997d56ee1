package melvotra.gui;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntToDoubleFunction;

/**
 * Base of the data series shown in graphs: holds the look of the series (name, colour, marks, line)
 * and the bounds of its data, computed by {@link #updateBounds()} from the points.
 */
public abstract class ASeries implements ISeries {
    private static final AtomicInteger s_nextId = new AtomicInteger(1);

    private final int d_id;
    private final String d_name;
    private final Color d_color;
    private final int d_markType;
    private final int d_lineType;
    private final int d_weight;

    private boolean d_boundsValid;
    private double d_minX;
    private double d_maxX;
    private double d_minY;
    private double d_maxY;

    protected ASeries(String name, Color color, int markType, int lineType, int weight) {
        d_id = s_nextId.getAndIncrement();
        d_name = name;
        d_color = color;
        d_markType = markType;
        d_lineType = lineType;
        d_weight = weight;
        resetBounds();
    }

    /**
     * Computes the bounds from the current points; NaN coordinates are skipped, and an empty series has bounds 0.
     */
    protected void updateBounds() {
        IntToDoubleFunction x = getX();
        IntToDoubleFunction y = getY();
        double[] b = { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        getIndexes().forEach(i -> {
            double xv = x.applyAsDouble(i);
            double yv = y.applyAsDouble(i);
            if (!Double.isNaN(xv)) {
                b[0] = Math.min(b[0], xv);
                b[1] = Math.max(b[1], xv);
            }
            if (!Double.isNaN(yv)) {
                b[2] = Math.min(b[2], yv);
                b[3] = Math.max(b[3], yv);
            }
        });
        d_minX = b[0] <= b[1] ? b[0] : 0;
        d_maxX = b[0] <= b[1] ? b[1] : 0;
        d_minY = b[2] <= b[3] ? b[2] : 0;
        d_maxY = b[2] <= b[3] ? b[3] : 0;
        d_boundsValid = true;
    }

    /** Marks the bounds as out of date. */
    protected void resetBounds() {
        d_boundsValid = false;
    }

    public boolean getBoundsValid() {
        return d_boundsValid;
    }

    /** Brings the bounds up to date if the data can be read. */
    public void makeBoundsValid() {
        if (!d_boundsValid && isDataValid()) {
            updateBounds();
        }
    }

    @Override
    public double getMinX() {
        makeBoundsValid();
        return d_minX;
    }

    @Override
    public double getMaxX() {
        makeBoundsValid();
        return d_maxX;
    }

    @Override
    public double getMinY() {
        makeBoundsValid();
        return d_minY;
    }

    @Override
    public double getMaxY() {
        makeBoundsValid();
        return d_maxY;
    }

    @Override
    public String getName() {
        return d_name;
    }

    @Override
    public Color getColor() {
        return d_color;
    }

    @Override
    public int getMarkType() {
        return d_markType;
    }

    @Override
    public int getLineType() {
        return d_lineType;
    }

    @Override
    public int getWeight() {
        return d_weight;
    }

    @Override
    public int getId() {
        return d_id;
    }
}
