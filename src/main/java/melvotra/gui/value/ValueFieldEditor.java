/*
 * Wraps a ValueField as an always-live editor. VAL_CHANGE events copy the field's value into the
 * editor, loadValue writes values back into the field, and saveValue reads the field directly.
 */
package melvotra.gui.value;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.ValueField;

public class ValueFieldEditor<ValT> extends AValEditor<ValT> {
	private static final long serialVersionUID = -7510989654827293348L;

	private final ValueField<ValT> d_field;
	
	public ValueFieldEditor(Class<ValT> type, ValueField<ValT> fld) {
		super(type);
		
		d_field = fld;
		
		final GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.finalizeRows();
		
		d_field.addValueListener(ValueField.VAL_CHANGE,  e -> setValue(d_field.getValue()) );

		// Seeds the editor's value from the field's initial content.
		setValue(d_field.getValue());
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(d_field, GridBagHelper.Fill.HORIZONTAL);
	}

	@Override
	protected void loadValue(ValT value) {
		d_field.setValue(value);
	}

	@Override
	protected ValT saveValue(Mediator mediator) {
		return d_field.getValue();
	}
	

}
