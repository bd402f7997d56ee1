package melvotra.geometry.objs.elem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import melvotra.util.IPropertySet;

/** The element properties a geometry node can carry, and common element sources */
public class Elements {

	/** A property holding an element source */
	public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>> {
		public ElemProp(Object key, IElemSource<T> defVal) {
			super(key, defVal);
		}
	}

	/** Source giving every primitive the same element */
	public static <T> IElemSource<T> uniform(T elem) {
		return new IElemSource<T>() {
			@Override
			public T get(int primIx) {
				return elem;
			}
			@Override
			public IElemSource<T> subset(int offset, int count) {
				return this;
			}
		};
	}

	/** Every edge is a crease (drawn and picked) */
	public static final IElemSource<Boolean> ALL_CREASE = uniform(Boolean.TRUE);
	/** No texture coordinates */
	public static final IElemSource<Point2d> NO_UV = uniform(null);

	/** Whether the edges of each primitive are creases */
	public static final ElemProp<Boolean> CREASE = new ElemProp<>("crease", ALL_CREASE);
	/** Texture coordinates by UV set name */
	public static final IPropertySet.Prop<Map<String, IElemSource<Point2d>>> UV = new IPropertySet.Prop<>("uv", Collections.emptyMap());

	/**
	 * Joins element sources of consecutive primitive ranges.
	 * @param offsets the first primitive index of each source, ascending
	 */
	public static <T> IElemSource<T> concat(List<IElemSource<T>> sources, int[] offsets) {
		if (sources.size() == 1 && offsets[0] == 0) return sources.get(0);
		return new IElemSource<T>() {
			@Override
			public T get(int primIx) {
				int ix = Arrays.binarySearch(offsets, primIx);
				if (ix < 0) ix = -ix - 2;
				else while (ix + 1 < offsets.length && offsets[ix + 1] == primIx) ix++;
				return ix < 0 ? null : sources.get(ix).get(primIx - offsets[ix]);
			}
			@Override
			public IElemSource<T> subset(int offset, int count) {
				return subsetOf(this, offset);
			}
			@Override
			public boolean isPropsSourceRequired() {
				for (IElemSource<T> src : sources)
					if (src.isPropsSourceRequired()) return true;
				return false;
			}
		};
	}

	/** @return a view of src re-indexed from offset */
	private static <T> IElemSource<T> subsetOf(IElemSource<T> src, int offset) {
		if (offset == 0) return src;
		return new IElemSource<T>() {
			@Override
			public T get(int primIx) {
				return src.get(offset + primIx);
			}
			@Override
			public IElemSource<T> subset(int offset2, int count) {
				return subsetOf(src, offset + offset2);
			}
			@Override
			public boolean isPropsSourceRequired() {
				return src.isPropsSourceRequired();
			}
		};
	}
}
