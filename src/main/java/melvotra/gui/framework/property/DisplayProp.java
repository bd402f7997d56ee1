/*
 * Implements a display property as a typed property that also carries its group, name,
 * description, editor suppliers and formatter. All of these are fixed at construction, and each
 * IDisplayProp accessor returns the stored field. asProp returns the object itself, since it
 * already is the typed property.
 */
package melvotra.gui.framework.property;

import java.util.Set;

import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.util.TypedProp;

@SuppressWarnings("serial")
public class DisplayProp<T> extends TypedProp<T> implements IDisplayProp<T> {
	public final String groupName;
	public final String name;
	public final String desc;
	public final ValEditorSupplier<T> valEditorSupplier;
	public final IPropComparisonEditorSupplier<?,?,? super T> comparisonEditorSupplier;
	public final IFormatValue<Object,? super T> formatValue;

	/**
	 * The method type parameters accept a comparison supplier bound to any mediator and object
	 * type. The field keeps it as wildcards, and getComparisonEditorSupplier casts it back.
	 */
	public <MedT extends Mediator, ObjT extends IDomainObject<MedT>>
		DisplayProp(Object key, String groupName, String name, String desc, Class<T> type, T defVal,
	                ValEditorSupplier<T> valEditorSupplier,
	                IPropComparisonEditorSupplier<MedT, ObjT, ? super T> comparisonEditorSupplier,
	                IFormatValue<Object,? super T> formatValue,
	                Set<Object> markers)
	{
		super(key, type, defVal, markers);
		this.groupName = groupName;
		this.name = name;
		this.desc = desc;
		this.valEditorSupplier = valEditorSupplier;
		this.comparisonEditorSupplier = comparisonEditorSupplier;
		this.formatValue = formatValue;
	}

	@Override
	public String formatValue(Object src, T value) {
		return this.formatValue.format(src, value);
	}

	@SuppressWarnings("unchecked")
	public String formatValueLostType(Object src, Object val) {
		// Lets callers holding the value as Object format it; the unchecked cast does not verify
		// the type, so a wrong value reaches the formatter unchecked.
		return this.formatValue(src, (T)val);
	}
	
	@Override 
	public String getGroupDisplayName() {
		return this.groupName;
	}

	@Override 
	public String getDisplayName() {
		return this.name;
	}

	@Override 
	public String getDisplayDesc() {
		return this.desc;
	}

	@Override
	public TypedProp<T> asProp() {
		return this;
	}

	@Override
	public ValEditorSupplier<T> getValEditorSupplier() {
		return this.valEditorSupplier;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <MedT extends Mediator,ObjT extends IDomainObject<MedT>>
		IPropComparisonEditorSupplier<MedT,ObjT,? super T> getComparisonEditorSupplier()
	{
		return (IPropComparisonEditorSupplier<MedT,ObjT,? super T>)this.comparisonEditorSupplier;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
}
