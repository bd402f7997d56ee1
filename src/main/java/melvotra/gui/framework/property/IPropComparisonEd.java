/*
 * A comparison editor: its panel, comm handle, event refresh and resulting object-value predicate.
 */
package melvotra.gui.framework.property;

import java.util.function.BiPredicate;

import melvotra.gui.Comm;
import melvotra.gui.guiPanel;
import melvotra.util.Events;

public interface IPropComparisonEd<ObjT,ValT> {
	guiPanel getUi();
	Comm getComm();
	void update(Events events);
	BiPredicate<? super ObjT,? super ValT> getPredicate();
}
