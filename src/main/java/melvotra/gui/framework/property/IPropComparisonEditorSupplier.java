/*
 * Creates a simple comparison editor for a value component and mediator.
 */
package melvotra.gui.framework.property;

import java.awt.Component;

public interface IPropComparisonEditorSupplier<MedT,ObjT,ValT> {
	ISimplePropComparisonEd<ObjT,ValT> get(Component valueUi, MedT md);
}
