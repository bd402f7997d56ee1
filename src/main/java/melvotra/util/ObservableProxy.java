package melvotra.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** Keeps the observers of an {@link IObservable} and notifies them on its behalf.
 * Observers may be held weakly, so that they go away with their owner.
 */
public class ObservableProxy
{
	private final IObservable d_src;
	private final List<Object> d_observers = new ArrayList<>(); // IObserver or WeakReference<IObserver>

	public ObservableProxy(IObservable src) {
		d_src = src;
	}

	public synchronized void addObserver(IObserver observer, boolean weakRef) {
		d_observers.add(weakRef ? new WeakReference<>(observer) : observer);
	}

	public synchronized void deleteObserver(IObserver observer) {
		d_observers.removeIf(o -> resolve(o) == observer || resolve(o) == null);
	}

	/** Notifies every observer that the source changed.
	 * @param evt the event passed on to the observers
	 */
	public void modified(Object evt) {
		final List<IObserver> observers = new ArrayList<>();
		synchronized(this) {
			d_observers.removeIf(o -> resolve(o) == null);
			d_observers.forEach(o -> observers.add(resolve(o)));
		}
		for(IObserver o : observers) {
			o.update(d_src, evt);
		}
	}

	@SuppressWarnings("unchecked")
	private static IObserver resolve(Object o) {
		return o instanceof WeakReference ? ((WeakReference<IObserver>)o).get() : (IObserver)o;
	}
}
