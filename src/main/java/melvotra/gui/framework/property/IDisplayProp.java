/*
 * Describes a property as shown in the gui: names, description, editors, formatting and markers.
 * The default methods reach the key and default value through asProp. A missing value editor
 * supplier gives an empty Optional rather than an editor.
 */
package melvotra.gui.framework.property;

import java.util.Optional;
import java.util.stream.Stream;

import melvotra.Intl;
import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.gui.guiUtil;
import melvotra.gui.value.IValEditor;
import melvotra.util.TypedProp;

public interface IDisplayProp<T> {
	default Object getKey() {
		return this.asProp().key;
	}

	default T getDefaultVal() {
		return this.asProp().defVal;
	}
	
	String getGroupDisplayName();
	String getDisplayName();

	default String getNameWithColon() {
		// The "%s:" pattern is localized through Intl.intl before the name is inserted.
		return String.format(Intl.intl("%s:"), this.getDisplayName());
	}

	String getDisplayDesc();
	ValEditorSupplier<T> getValEditorSupplier();
	interface ValEditorSupplier<T> {
		IValEditor<T> get(Mediator md, boolean inlineElseFixedHeight);
	}
	default Optional<IValEditor<T>> newValueEditor(Mediator md, boolean inlineElseFixedHeight) {
		var supplier = this.getValEditorSupplier();
		return (supplier != null)
		       ? Optional.of(supplier.get(md, inlineElseFixedHeight))
		       : Optional.empty();
	}
	
	<MedT extends Mediator,ObjT extends IDomainObject<MedT>> IPropComparisonEditorSupplier<MedT, ObjT, ? super T> getComparisonEditorSupplier();

	String formatValue(Object src, T val);
	/**
	 * Null becomes the localized "<undefined>" text; other values use toString.
	 */
	static String format(Object value) {
		return (value != null)
		       ? value.toString()
		       : Intl.intl("<undefined>");
	}
	
	TypedProp<T> asProp();
	boolean testMarker(Object marker);
	Stream<?> streamMarkers();

	/**
	 * @return The display description, html encoded
	 */
	default String getHtmlDescr() {
		return guiUtil.encodeToHtmlLabel(this.getDisplayDesc());
	}
}
