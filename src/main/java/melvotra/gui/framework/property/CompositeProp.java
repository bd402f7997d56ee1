/*
 * Defines a display property whose value bundles several other display properties. Its key is the
 * ordered list of the member keys. Its default value is a property set holding each member's
 * default. It offers no comparison editors, so the constructor passes null for them.
 */
package melvotra.gui.framework.property;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import melvotra.util.PropertySet;

@SuppressWarnings("serial")
public class CompositeProp extends DisplayProp<CompositeValue> {
	public record CompositeKey(List<Object> keys) implements Serializable {}
	
	public final Collection<? extends IDisplayProp<?>> props;
	/**
	 * Keys follow the collection's iteration order, so the same members in another order give an
	 * unequal key.
	 */
	public static CompositeKey getKey(Collection<? extends IDisplayProp<?>> props) {
		return new CompositeKey(props.stream().map(prop -> prop.getKey()).toList());
	}
	
	public CompositeProp(
		CompositeKey key,
		Collection<? extends IDisplayProp<?>> props,
		String group, String name, String desc,
		ValEditorSupplier<CompositeValue> valEditorSupplier,
		IFormatValue<Object,? super CompositeValue> formatValue,
		Set<Object> markers)
	{
		super(key, group, name, desc,
			  CompositeValue.class,
			  getDefVal(props),
			  valEditorSupplier,
			  null, // no comparison editors for these
			  formatValue,
			  markers);
		this.props = props;
	}

	@SuppressWarnings("unchecked")
	@Override
	public CompositeKey getKey() {
		return (CompositeKey)key;
	}

	private static CompositeValue getDefVal(Collection<? extends IDisplayProp<?>> props) {
		var defVals = new PropertySet();
		props.forEach(prop -> defVals.set((melvotra.util.TypedProp<Object>)prop.asProp(), prop.asProp().defVal));
		return new CompositeValue(defVals);
	}
}
