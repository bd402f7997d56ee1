package melvotra.util;

/** Receives the events of an {@link IObservable} it was added to.
 */
@FunctionalInterface
public interface IObserver
{
	/** Called when the observed object changes.
	 * @param src the object that changed
	 * @param evt what changed (defined by the source), may be null
	 */
	void update(IObservable src, Object evt);
}
