package melvotra.util;

/** An object whose changes can be observed by {@link IObserver}s.
 */
public interface IObservable
{
	/** Adds an observer.
	 * @param observer the observer to notify of changes
	 * @param weakRef true to hold the observer weakly, so that it goes away with its owner
	 */
	void addObserver(IObserver observer, boolean weakRef);

	/** Removes an observer. */
	void deleteObserver(IObserver observer);
}
