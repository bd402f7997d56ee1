/*
 * Comparison editor whose predicate depends only on the value; getPredicate ignores the object
 * argument entirely.
 */
package melvotra.gui.framework.property;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

public interface ISimplePropComparisonEd<ObjT,ValT> extends IPropComparisonEd<ObjT,ValT> {
	Predicate<? super ValT> getSimplePredicate();
	@Override
	default BiPredicate<? super ObjT,? super ValT> getPredicate() {
		var simple = this.getSimplePredicate();
		return (obj,v) -> simple.test(v);
	}
}
