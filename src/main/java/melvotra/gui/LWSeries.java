/*
 * A plot series that draws its index stream and x and y functions from suppliers, and holds the
 * functions only while it is open. open and close keep a nesting count. The first open fetches the
 * functions and calls updateBounds, and the close that brings the count back to zero drops them.
 * Callers must keep the series open while they use getX or getY. The bound getters may need one
 * open, which makeBoundsValid can supply in advance. toSeries copies the current data into an
 * array-backed Series.
 */
package melvotra.gui;

import java.awt.Color;
import java.io.Closeable;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Series that takes its data from suppliers rather than holding the data
 * itself, and only holds access to the data while open.
 *
 */
public class LWSeries extends ASeries implements Closeable {
    private Supplier<IntStream> d_indexesSrc;
    private Supplier<IntToDoubleFunction> d_xSrc;
    private Supplier<IntToDoubleFunction> d_ySrc;
    private IntToDoubleFunction d_x;
    private IntToDoubleFunction d_y;
    /**
     * This is the nesting depth of open calls, and the x and y functions are held only while it is
     * above zero.
     */
    private int d_open;

    public LWSeries(Supplier<IntStream> indexes, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y, String name, Color color, int markType, int lineType, int weight) {
        super(name, color, markType, lineType, weight);
        d_xSrc = x;
        d_ySrc = y;
        d_indexesSrc = indexes;
        d_open = 0;
    }

    public void setData(Supplier<IntStream> indexes, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y) {
        // If the series is open, the old functions are dropped and the new suppliers are fetched
        // again, so the open count survives and the bounds are recomputed at once. Otherwise the
        // bounds stay reset until the next open.
        boolean open = isOpen();
        if (open) {
            forceClose();
        }
        resetBounds();
        this.d_indexesSrc = indexes;
        this.d_xSrc = x;
        this.d_ySrc = y;
        if (open) {
            forceOpen();
        }
    }

    /**
     * If the series is not already open, it is opened only for this call, and the finally block
     * closes it again, even if a supplier throws.
     */
    public Series toSeries() {
        boolean open = isOpen();
        if (!open) {
            open();
        }
        try {
            // IntStream only good for one operation:
            IntStream indexes = d_indexesSrc.get().limit(Integer.MAX_VALUE);
            // The count comes from one stream and the values from a second one, so the supplier
            // must yield the same indexes both times. Capping both streams at Integer.MAX_VALUE
            // keeps the count within int.
            int count = (int) indexes.count();
            double[] x = new double[count];
            double[] y = new double[count];
            int[] offset = new int[]{0};
            d_indexesSrc.get().limit(Integer.MAX_VALUE).sequential().forEachOrdered((i) -> {
                // The single-element array lets the lambda advance the slot. For example, indexes
                // 3 and 7 give x[0]=x(3) and x[1]=x(7).
                int o = offset[0]++;
                x[o] = d_x.applyAsDouble(i);
                y[o] = d_y.applyAsDouble(i);
            });
            return new Series(x, y, getName(), getColor(), getMarkType(), getLineType(), getWeight());
        } finally {
            if (!open) {
                close();
            }
        }
    }

    @Override
    public boolean isDataValid() {
        return isOpen();
    }

    public boolean isOpen() {
        return d_open > 0;
    }

    public void open() {
        // Opening twice and closing once leaves the series open, and only the matching last close
        // releases the data.
        if (++d_open == 1) {
            forceOpen();
        }
    }

    private void forceOpen() {
        d_x = d_xSrc.get();
        d_y = d_ySrc.get();
        updateBounds();
    }

    @Override
    public void close() {
        if (--d_open == 0) {
            forceClose();
        }
    }

    private void forceClose() {
        d_x = null;
        d_y = null;
    }

    public void makeBoundsValid() {
        // The open and close pair runs forceOpen, which calls updateBounds, and then releases the
        // data again.
        if (!getBoundsValid() && !isOpen()) {
            open();
            close();
        }
    }

    /**
     * Annotation to indicate that a method may need the data opened once during its call.
     * "makeBoundsValid()" can be called beforehand instead.
     */
    public static @interface OpenOnce {}
    /** 
     * Annotation to indicate that the caller must keep the series open
     * while using the result.
     */
    public static @interface Open {}

    @OpenOnce
    @Override
    public double getMinX() {
        return super.getMinX();
    }

    @OpenOnce
    @Override
    public double getMaxX() {
        return super.getMaxX();
    }

    @OpenOnce
    @Override
    public double getMinY() {
        return super.getMinY();
    }

    @OpenOnce
    @Override
    public double getMaxY() {
        return super.getMaxY();
    }

    public Supplier<IntStream> getIndexesSrc() {
        return d_indexesSrc;
    }

    public Supplier<IntToDoubleFunction> getXSrc() {
        return d_xSrc;
    }

    public Supplier<IntToDoubleFunction> getYSrc() {
        return d_ySrc;
    }
    
    @Override
    public IntStream getIndexes() {
        // The indexes do not require the series to be open, and each call gets a fresh stream from
        // the supplier.
        return d_indexesSrc.get();
    }

    @Override
    @Open
    public IntToDoubleFunction getX() {
        // The assert only runs with assertions enabled. Otherwise, calling this while the series
        // is closed returns null.
        assert isOpen();
        return d_x;
    }

    @Override
    @Open
    public IntToDoubleFunction getY() {
        assert isOpen();
        return d_y;
    }
}
