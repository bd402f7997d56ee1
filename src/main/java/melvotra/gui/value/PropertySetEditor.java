/*
 * Edits a PropertySet as a grid of rows, one label and one live value editor for each property.
 * Each sub-editor's value listener calls updateValue. saveValue returns null if any sub-editor
 * holds null; otherwise it builds a new set from the values that setIfNotDefault accepts.
 */
package melvotra.gui.value;

import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.framework.property.IDisplayProp;
import melvotra.gui.guiUtil;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.PropertySet;

public class PropertySetEditor extends AValEditor<PropertySet> {
	private static final long serialVersionUID = 1L;

	private final List<Pair<IDisplayProp, IValEditor>> d_props;
	
	public PropertySetEditor(Mediator md, Collection<? extends IDisplayProp<?>> props) {
		super(PropertySet.class);
		
		// These preconditions are checked only when assertions are enabled: each property has an
		// editor supplier, is an IPropertySet.Prop, and yields live editors.
		assert props.stream().allMatch(p -> p.getValEditorSupplier()!=null);
		assert props.stream().allMatch( p-> (p instanceof IPropertySet.Prop));
		
		assert props.stream().allMatch(p -> p.getValEditorSupplier().get(md, false).isLive());
		
		// Editors are created through newValueEditor(md, true) and stored raw-typed, paired with
		// their property in the order of the collection.
		d_props = props.stream()
				.map(prop -> new Pair<>((IDisplayProp)prop, (IValEditor)prop.newValueEditor(md, true).get()))
				.collect(Collectors.toList());
		
		final PropertyChangeListener listener = e -> updateValue();
		for (Pair<IDisplayProp, IValEditor> prop : d_props)
			prop.v2.addValueListener(listener);

		final GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		
		gb.finalizeRows();
		
		// Starts from an empty PropertySet.
		setValue(newPropertySet());
		
	}

	private PropertySet newPropertySet() {
		return new PropertySet();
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
		for (Pair<IDisplayProp, IValEditor> entry : d_props) {
			final IDisplayProp prop = entry.v1;
			gb.add(guiUtil.lbl(prop.getDisplayName(), prop.getDisplayDesc()));
			entry.v2.add(gb);
			gb.nextRow();
		}
	}

	@Override
	protected void loadValue(PropertySet props) {
		for (Pair<IDisplayProp, IValEditor> entry : d_props) {
			// A null set clears every sub-editor to null.
			Object val = (props==null ? null : props.get((IPropertySet.Prop)entry.v1));
			entry.v2.setValue(val);
		}
	}

	@Override
	protected PropertySet saveValue(Mediator mediator) {
		// A single empty sub-editor makes the whole result null.
		if (d_props.stream().anyMatch(entry -> entry.v2.getValue()==null))
			return null;
		
		final PropertySet props = newPropertySet();
			
		for (Pair<IDisplayProp, IValEditor> entry : d_props)
			props.setIfNotDefault((IPropertySet.Prop)entry.v1, entry.v2.getValue());
			
		return props;
	}
	
}
