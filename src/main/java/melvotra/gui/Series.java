/*
 * Holds one plotted series as parallel x and y arrays, where index i pairs x[i] with y[i]. The
 * constructor stores copies of its arrays, while setData keeps the caller's arrays themselves.
 * Both call updateBounds after the data changes. toLWSeries hands the current arrays to a lazily
 * evaluated series.
 */
package melvotra.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

  public class Series extends ASeries {

    private double[] d_x;
    private double[] d_y;
    
    public Series(double[] x, double[] y, String name, Color color, int markType, int lineType, int weight) {
        super(name, color, markType, lineType, weight);
        
        d_x = new double[x.length];
        d_y = new double[y.length];
        System.arraycopy(x, 0, d_x, 0, x.length);
        System.arraycopy(y, 0, d_y, 0, y.length);
        updateBounds();
    }
    
    public LWSeries toLWSeries() {
        // The suppliers capture the arrays held at this moment, so a later setData does not reach
        // the returned series.
        return new LWSeries(toIntRangeSupplier(d_x.length), toIntFunctionSupplier(d_x), toIntFunctionSupplier(d_y), getName(), getColor(), getMarkType(), getLineType(), getWeight());
    }
    
    private static class RangeProducer implements Supplier<IntStream> {

        private final int d_length;

        public RangeProducer(int length) {
            d_length = length;
        }

        @Override
        public IntStream get() {
            return IntStream.range(0, d_length);
        }
    }
    
    private static Supplier<IntStream> toIntRangeSupplier(int length) {
        return () -> IntStream.range(0, length);
    }
    
    private static Supplier<IntToDoubleFunction> toIntFunctionSupplier(double[] arr) {
        return () -> i -> arr[i];
    }

    /**
     * Set the series data
     *
     * @param x The x points to plot
     * @param y The y points to plot
     */
    public void setData(double[] x, double[] y) {
        // The arrays are stored without copying, so the caller's later writes change this series.
        d_x = x;
        d_y = y;
        updateBounds();
    }

    @Override
    public IntStream getIndexes() {
        // The index range comes from x alone, so y must be at least as long or getY fails at a
        // high index.
        return IntStream.range(0, d_x.length);
    }

    @Override
    public IntToDoubleFunction getX() {
        return i -> d_x[i];
    }
    
    /**
     * Returns the stored array itself, not a copy.
     */
    public double[] getXVals() {
        return d_x;
    }

    @Override
    public IntToDoubleFunction getY() {
        return i -> d_y[i];
    }
    
    public double[] getYVals() {
        return d_y;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }
    
}
