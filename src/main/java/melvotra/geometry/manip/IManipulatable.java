package melvotra.geometry.manip;

import java.util.function.Consumer;

/** Geometry that offers handles for interactive editing */
public interface IManipulatable {
	/** Passes each of this geometry's handles to the consumer */
	void generateManipHandles(Consumer<? super IHandle> handles);
}
