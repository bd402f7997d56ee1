package melvotra.gui.table;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** A column of an {@link ObjectTableModel}: how to get and set one property of a row object.
 * @param <T> the type of the row objects
 */
public class TableColProp<T>
{
	public final Class<?> clazz;
	public final Function<T, Object> getter;
	public final BiConsumer<T, Object> setter;

	/**
	 * @param clazz the class of the column's values
	 * @param getter reads the value from a row object
	 * @param setter writes the value to a row object
	 */
	@SuppressWarnings("unchecked")
	public <V> TableColProp(Class<V> clazz, Function<T, ? extends V> getter, BiConsumer<T, ? super V> setter) {
		this.clazz = clazz;
		this.getter = (Function<T, Object>)getter;
		this.setter = (BiConsumer<T, Object>)setter;
	}
}
