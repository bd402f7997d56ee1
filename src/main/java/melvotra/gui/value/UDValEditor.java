/*
 * Exposes a UnitDouble ValueField as a value editor through ValueFieldEditor, adding nothing else.
 */
package melvotra.gui.value;

import melvotra.gui.ValueField;
import melvotra.units.UnitDouble;

public class UDValEditor extends ValueFieldEditor<UnitDouble> {
	private static final long serialVersionUID = 945224356118077032L;

	public UDValEditor(ValueField<UnitDouble> fld) {
		super(UnitDouble.class, fld);
	}

}
