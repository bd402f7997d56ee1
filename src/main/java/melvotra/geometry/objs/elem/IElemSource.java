package melvotra.geometry.objs.elem;

/**
 * Per-primitive element data of a geometry (crease flags, UVs, ...), indexed like the
 * geometry's primitives.
 * @param <T> the element type
 */
public interface IElemSource<T> {
	/** @return the element of a primitive, or null if it has none */
	T get(int primIx);

	/** @return the elements of the primitives offset .. offset+count-1, re-indexed from 0 */
	IElemSource<T> subset(int offset, int count);

	/** @return true if the elements can only be resolved with the scene's display properties */
	default boolean isPropsSourceRequired() {
		return false;
	}
}
