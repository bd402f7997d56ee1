/*
 * Implemented by objects that list their own dependency links into a DepList.
 */
package melvotra.dependencies;

import melvotra.gui.Mediator;

public interface IDirectDependent<MedT extends Mediator>
{
	abstract void takeDepSnapshot(DepList<MedT> deps);
}
