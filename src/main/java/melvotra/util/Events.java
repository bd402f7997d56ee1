/*
 * Records add, remove and change events for objects in channels keyed by each object's concrete
 * class, then notifies observers once no pause is open. Each recording call finds or creates the
 * channel through the current EventData, marks the data as changed and tries to fire. Firing runs
 * three steps in order: in-domain observers, then pre-observers and plain observers, then clearing
 * the recorded events while keeping the channels. In-domain observers get a frozen view of the
 * pending batch, while events they record go to pooled scratch data that is merged back and
 * dispatched in further rounds. Nested pauses are counted in EventData, and adding or removing
 * observers during notification is deferred or asserted against.
 */
package melvotra.util;

import java.awt.EventQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
public class Events {
	public static final boolean PROFILE_EVENTS = false;
	public static final Object EVT_GENERAL = "Events.EVT_GENERAL";
	/**
	 * Orders channels by the fully qualified name of their object type, so a TreeSet using it
	 * treats two channels whose types share a name as one entry.
	 */
	public static final Comparator<EventChannel> classNameComparator =
			(channel1, channel2) -> channel1.getObjectType().getName().compareTo(channel2.getObjectType().getName());

	private final Set<IEventObserver> d_preObservers;
	private final Set<IEventObserver> d_observers;
	/**
	 * Not final because firePreReleaseEvents swaps in scratch data while it dispatches and
	 * restores the original at the end.
	 */
	private EventData d_eventData;

	/**
	 * Describes what an in-domain observer wants: a type, whether adds or removes matter, and
	 * which change keys matter; as a record, equal requests are equal keys.
	 */
	private record InDomainObserverInfo(Class<?> type, boolean adds, boolean removes, Set<Object> changes) {}
	/**
	 * Set only for the duration of fireNotification and read by notifyGuard to detect
	 * observer-list changes made from inside an update.
	 */
	private boolean d_isNotifying;
	private final boolean d_identityObjHashes;
	/**
	 * Maps each info to itself so that equal requests from different observers share one canonical
	 * instance.
	 */
	private final Map<InDomainObserverInfo, InDomainObserverInfo> d_inDomainObserverInfoCache = new WeakHashMap<>();
	/**
	 * Info to observers; insertion order means infos are checked in the order they were first
	 * registered.
	 */
	private final Map<InDomainObserverInfo, Set<IEventObserver>> d_inDomainObservers = new LinkedHashMap<>();
	/**
	 * Reverse index from observer to its infos, used by removeObserverInDomain to find every entry
	 * to drop.
	 */
	private final Map<IEventObserver, Set<InDomainObserverInfo>> d_inDomainObserverInfos = new WeakHashMap<>();

	public Events() {
		this(true);
	}

	public Events(boolean identityObjHashes) {
		this(new EventData(), identityObjHashes);
	}

	/**
	 * Shares an existing EventData instead of creating one, which lets firePreReleaseEvents hand
	 * observers a view over a single batch.
	 */
	private Events(EventData data, boolean identityObjHashes) {
		d_eventData = data;
		d_preObservers = new LinkedIdentityHashSet<>();
		d_observers = new WeakHashSet<>(); // weakly held, so observers that are never removed can still be collected
		d_identityObjHashes = identityObjHashes;
		d_isNotifying = false;
	}

	public boolean isListening() {
		return d_eventData.d_listening;
	}

	public synchronized boolean isNotifying() {
		return d_isNotifying;
	}

	/**
	 * During notification the change is queued on the AWT event queue to run later; with
	 * assertions enabled the assert fails first.
	 */
	private void notifyGuard(Runnable runnable) {
		assert !isNotifying(): "Invalid usage during observer notification";
		if (isNotifying()) {
			EventQueue.invokeLater(runnable);
		}
		else {
			runnable.run();
		}
	}

	/**
	 * Each observer is meant to be in only one of the two lists, which the asserts here and in
	 * addObserver check.
	 */
	public void addPreObserver(IEventObserver o) {
		notifyGuard(() -> {
			assert !d_observers.contains(o);
			d_preObservers.add(o);
		});
	}

	public void addObserver(IEventObserver o) {
		notifyGuard(() -> {
			assert !d_preObservers.contains(o);
			d_observers.add(o);
		});
	}

	public void removeObserver(IEventObserver o) {
		notifyGuard(() -> {
			d_observers.remove(o);
			d_preObservers.remove(o);
		});
	}

	public void clearObservers() {
		notifyGuard(() -> {
			d_observers.clear();
			d_preObservers.clear();
		});
	}

	public Set<IEventObserver> getObservers() { return Collections.unmodifiableSet(d_observers); }

	public Set<IEventObserver> getPreObservers() { return Collections.unmodifiableSet(d_preObservers); }

	public boolean isObserver(Object o) { return d_observers.contains(o) || d_preObservers.contains(o); }

	public void addObserverInDomain(IEventObserver observer, Class<?> targetObjType, boolean adds, boolean removes, Object... changes) {
		addObserverInDomain(observer, targetObjType, adds, removes, Sets.fromArrayHS(changes));
	}

	public void addObserverInDomain(IEventObserver observer, Class<?> observedObjType, boolean adds, boolean removes,
									Collection<Object> changes) {
		// A general change matches every change in firePreReleaseEvents, so a set such as
		// {EVT_GENERAL, "name"} collapses to {EVT_GENERAL}.
		if (changes.size() > 1 && changes.contains(EventChannel.EVT_GENERAL)) {
			changes = Collections.singleton(EventChannel.EVT_GENERAL);
		}
		// A Set argument is used as given; any other collection is copied into a HashSet.
		var info = new InDomainObserverInfo(observedObjType, adds, removes,
				changes instanceof Set set ? set : new HashSet<>(changes));
		// Returns the cached instance when an equal info was registered earlier, otherwise caches
		// this one.
		info = d_inDomainObserverInfoCache.computeIfAbsent(info, i -> i);

		var existingInfos = d_inDomainObserverInfos.computeIfAbsent(observer, o -> new ListSet<>());
		// add returns false when this observer already holds the same info, making a repeated
		// registration a no-op.
		if (existingInfos.add(info)) {
			var observers = d_inDomainObservers.computeIfAbsent(info, i -> new WeakHashSet<>());
			observers.add(observer);
		}
	}

	/**
	 * Returns false if the observer had no in-domain registrations; info entries left with no
	 * observers are dropped so dispatch no longer checks them.
	 */
	public boolean removeObserverInDomain(IEventObserver observer) {
		var infos = d_inDomainObserverInfos.remove(observer);
		if (infos == null) return false;

		for (var info: infos) {
			var observers = d_inDomainObservers.get(info);
			if (observers.remove(observer)) {
				if (observers.isEmpty()) {
					d_inDomainObservers.remove(info);
				}
			}
		}
		return true;
	}

	public void clearObserversInDomain() {
		d_inDomainObserverInfos.clear();
		d_inDomainObservers.clear();
		d_inDomainObserverInfoCache.clear();
	}

	public Set<IEventObserver> getObserversInDomain() {
		return Collections.unmodifiableSet(d_inDomainObserverInfos.keySet());
	}

	/**
	 * Discards every channel and its supertype index, unlike clearEvents, which keeps channels;
	 * the changed flag and pause state are left as they are.
	 */
	public void resetEvents() {
		d_eventData.d_typeChannelMap.clear();
		d_eventData.d_superclassChannelMap.clear();
	}

	@Deprecated
	public boolean isChannelAffected( Class type ) {
		return isAffected(type);
	}

	/**
	 * True when any modified channel is registered under the type, including channels of
	 * subclasses and implementing classes.
	 */
	public boolean isAffected( Class type ) {
		return !getAffectedChannels( type ).isEmpty();
	}

	public <T extends Object> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type, Class... exclusions) {
		return d_eventData.getAffectedChannels(type, exclusions);
	}

	/**
	 * With no affected channels returns the shared empty record, with one returns that channel
	 * directly, and with more wraps them all in a composite.
	 */
	public <T extends Object> IEventRecord<T> getEvents(Class<T> type, Class ...exclusions) {
		Set<EventChannel<? extends T>> channels = getAffectedChannels(type, exclusions);
		Iterator<EventChannel<? extends T>> it = channels.iterator();
		if (!it.hasNext()) {
			return EMPTY_EVENT_REC;
		}
		EventChannel<? extends T> first = it.next();
		if (!it.hasNext()) {
			return (IEventRecord<T>)first;
		}
		return new CompositeEvtRec<>(channels);
	}

	public <ObjT> boolean isChanged(ObjT o, Object change) {
		return d_eventData.isChanged(o, change);
	}

	public <ObjT> boolean isChanged(ObjT o) {
		return isChanged(o, Predicates.alwaysTrue());
	}

	public <ObjT> boolean isChanged(ObjT o, Predicate<Object> changeFilter) {
		return d_eventData.isChanged(o, changeFilter);
	}

	public <ObjT> boolean isAdded(ObjT o) {
		return d_eventData.isAdded(o);
	}

	public <ObjT> boolean isRemoved(ObjT o) {
		return d_eventData.isRemoved(o);
	}

	/**
	 * Pauses the firing of notification to observers. This call must be paired with a following call to resume()
	 */
	@Deprecated
	public void pause() { pause(true); }

	/**
	 * Pauses the firing of notification to observers. This call must be paired with a following call to resume()
	 * @param	listenToEvents - false to immediately stop receiving events
	 */
	@Deprecated
	public void pause(boolean listenToEvents) {
	    d_eventData.pause(listenToEvents);
	}

	/**
	 * Stops a previous pause request.
	 * If this call brings the pause request count to zero and events have been changed,
	 * then this call will fire the notifications before returning
	 */
	@Deprecated
	public boolean resume() {
		// The && short-circuits, so nothing fires while an outer pause is still open or the closed
		// level was not listening.
		return d_eventData.resume() && tryFireNotification();
	}

	/**
	 * Begins a scope in which event notification will be paused.
	 * A call to this method must be paired with a call to close() after exiting the scope.
	 * Usage:
	 * try (var pause = evts.openPause()) {
	 * ...
	 * }
	 */
	public EventPause openPause() {
		return new EventPause(true);
	}

	public EventPause openPause(boolean listenToEvents) {
		return new EventPause(listenToEvents);
	}

	/**
	 * Class to automatically pause/resume events in {@link #openPause()}
	 */
	public class EventPause implements AutoCloseable {
		/**
		 * Makes close idempotent; a second close would otherwise call resume again and unbalance
		 * the pause counter.
		 */
		private boolean d_valid = true;

		private EventPause(boolean listenToEvents) {
			pause(listenToEvents);
		}

		@Override
		public void close() {
			if (d_valid) {
				d_valid = false;
				resume();
			}
		}
	}

	/**
	 * Checks only the pause depth and the changed flag: true when exactly one pause is open and
	 * events are pending.
	 */
	public boolean willFireOnResume() {
		return d_eventData.d_pauseCounter == 1 && d_eventData.d_changed;
	}

	/**
	 * Guards against re-entrant firing when an observer records events while a dispatch is
	 * running; the nested attempt returns false.
	 */
	private boolean d_tryFireLock = false;
	/**
	 * Pool of spare EventData held through soft references, so the collector may reclaim pooled
	 * entries under memory pressure.
	 */
	private final Deque<SoftReference<EventData>> d_tempData = new ArrayDeque<>();

	/**
	 * Fires only when no pause is open and something was recorded; returns false when paused,
	 * unchanged or already firing.
	 */
	private boolean tryFireNotification() {
		if (d_eventData.d_pauseCounter == 0 && d_eventData.d_changed) {
			if (d_tryFireLock) {
				return false;
			}

			d_tryFireLock = true;
			try {
				fireAndClearEvents();
			}
			finally {
				d_tryFireLock = false;
			}
			return true;
		}
		return false;
	}

	/**
	 * In-domain observers run first so that events they record are merged before the general
	 * notification and the final clear.
	 */
	protected void fireAndClearEvents() {
		firePreReleaseEvents();
		fireNotification();
		clearEvents();
	}

	// Notifies the in-domain observers of the recorded events without clearing them
	public boolean notifyInDomainObservers() {
		// Unlike tryFireNotification, this ignores the pause counter and leaves the recorded
		// events in place.
		if (!d_eventData.d_changed) return false;
		if (d_tryFireLock) {
			return false;
		}

		d_tryFireLock = true;
		try {
			firePreReleaseEvents();
		}
		finally {
			d_tryFireLock = false;
		}
		return true;
	}

	/**
	 * Reuses a pooled instance if its soft reference still holds one, otherwise allocates a new
	 * EventData.
	 */
	private EventData borrowTempData() {
		EventData data = null;
		if (!d_tempData.isEmpty()) {
			var ref = d_tempData.removeFirst();
			data = ref.get();
		}
		if (data == null) {
			data = new EventData();
		}
		return data;
	}

	/**
	 * Cleared before pooling so a later borrower starts with no recorded events.
	 */
	private void returnTempData(EventData data) {
		data.clearEvents();
		d_tempData.addLast(new SoftReference<>(data));
	}

	// Enable recording of new events while "prev" events are being dispatched
	// Allows interleaving of event dispatching and event recording
	protected void firePreReleaseEvents() {
		if (d_inDomainObservers.isEmpty()) return; // Optimization

		// The real store; it keeps receiving every merged round and is restored as d_eventData at
		// the end.
		EventData finalEventData = d_eventData;
		var prevEvents = new Events(finalEventData, d_identityObjHashes);
		// Redirects new recordings into scratch data so observers reading prevEvents never see
		// their own additions mid-round.
		d_eventData = borrowTempData();

		// Each round dispatches one batch and then merges what observers recorded. For example,
		// round one shows batch A and observers record B; B is merged into the final data, and
		// round two shows only B. The loop ends when a round records nothing or the merge adds
		// nothing.
		while (true) {
			for (var entry: d_inDomainObservers.entrySet()) {
				var info = entry.getKey();
				IEventRecord<?> typeEvts = prevEvents.getEvents(info.type);
				// Check if some match to check has been recorded
				if (typeEvts.isModified() &&
					(info.adds && typeEvts.hasAddedObjs() || info.removes && typeEvts.hasRemovedObjs() ||
					 !info.changes.isEmpty() && (info.changes.contains(EventChannel.EVT_GENERAL) ||
												 typeEvts.containsChange(EventChannel.EVT_GENERAL) ||
												 typeEvts.anyChangesMatch(Filters.accept(info.changes))))) {
					// An observer registered under several matching infos is updated once for each
					// of them in the same round.
					var observers = entry.getValue();
					// Copies prevEvents into a local that is never reassigned so the lambda can
					// capture it.
					Events fCurrEvents = prevEvents;
					observers.forEach(o -> o.update(fCurrEvents));
				}
			}

			if (!d_eventData.d_changed || !finalEventData.mergeFrom(d_eventData)) {
				break;
			}

			EventData newTempData;
			// After the first round prevEvents views scratch data, which is cleared and reused; in
			// the first round it views the final data, which must not be cleared, so a fresh
			// instance is borrowed.
			if (prevEvents.d_eventData != finalEventData) {
				prevEvents.d_eventData.clearEvents();
				newTempData = prevEvents.d_eventData;
			}
			else {
				newTempData = borrowTempData();
			}

			// The events just recorded become the next batch to dispatch, and recording switches
			// to the other scratch instance.
			prevEvents = new Events(d_eventData, d_identityObjHashes);
			d_eventData = newTempData;
		}

		// Both scratch instances go back to the pool; the final data is never pooled.
		if (prevEvents.d_eventData != finalEventData)
			returnTempData(prevEvents.d_eventData);
		returnTempData(d_eventData);
		d_eventData = finalEventData;
	}

	/**
	 * Synchronized with isNotifying; every pre-observer is updated before any plain observer.
	 */
	protected synchronized void fireNotification() {
		d_isNotifying = true;
		Consumer<Consumer<IEventObserver>> updateAll = forEach -> {
			for (IEventObserver observer : d_preObservers) {
				forEach.accept(observer);
			}
			for (IEventObserver observer : d_observers) {
				forEach.accept(observer);
			}
		};

		updateAll.accept(observer -> observer.update(this));
		d_isNotifying = false;
	}

	protected void clearEvents() {
		d_eventData.clearEvents();
	}

	/**
	 * Live view of the channel map, so later recordings show through it.
	 */
	public Collection<EventChannel> getChannels() {
		return d_eventData.d_typeChannelMap.values();
	}

	/**
	 * Records the fact that object has been added
	 * to its collection - and fires events if not paused
	 */
	public boolean added(Object obj) {
		// While a pause(false) is open, events are dropped and false is returned.
		if (!d_eventData.d_listening) return false;
		return tryChange(getSpecificChannel(obj).added(obj));
	}

	/**
	 * Each object is recorded even after one has reported a change, because the loop never exits
	 * early.
	 */
	public boolean added(Object ...objs) {
		if (!d_eventData.d_listening) return false;
		boolean changed = false;
		for (Object obj: objs) {
			if (getSpecificChannel(obj).added(obj)) {
				changed = true;
			}
		}
		return tryChange(changed);
	}

	public boolean added(Collection<?> objs) {
		if (!d_eventData.d_listening) return false;
		boolean changed = false;
		for (Object obj: objs) {
			changed |= getSpecificChannel(obj).added(obj);
		}
		return tryChange(changed);
	}

	/**
	 * Records the fact that obj has been removed
	 * from its collection - and fires events if not paused
	 */
	public boolean removed(Object obj) {
		if (!d_eventData.d_listening) return false;
		return tryChange(getSpecificChannel(obj).removed(obj));
	}

	public boolean removed(Object ...objs) {
		if (!d_eventData.d_listening) return false;
		boolean changed = false;
		for (Object obj: objs) {
			if (getSpecificChannel(obj).removed(obj)) {
				changed = true;
			}
		}
		return tryChange(changed);
	}

	public boolean removed(Collection<?> objs) {
		if (!d_eventData.d_listening) return false;
		boolean changed = false;
		for (Object obj: objs) {
			if (getSpecificChannel(obj).removed(obj)) {
				changed = true;
			}
		}
		return tryChange(changed);
	}

	/**
	 * Records the fact that the type and/or attributes of obj have been modified
	 * and fires the events if not paused
	 */
	public boolean changed(Object obj, Object ...changes) {
		if (!d_eventData.d_listening) return false;
		return tryChange(getSpecificChannel(obj).changed(obj, changes));
	}

	public boolean changed(Collection<?> objs, Object ...changes) {
		if (!d_eventData.d_listening) return false;
		boolean changed = false;
		for (Object obj: objs) {
			changed |= getSpecificChannel(obj).changed(obj, changes);
		}
		return tryChange(changed);
	}

	private EventChannel getSpecificChannel(Object o) {
		return d_eventData.getSpecificChannel(o, d_identityObjHashes);
	}

	/**
	 * Returns true whenever something was recorded, even if firing was deferred by a pause or the
	 * re-entry guard.
	 */
	private boolean tryChange(boolean changed) {
		if (changed) {
			d_eventData.d_changed = true;
			tryFireNotification();
			return true;
		}
		return false;
	}

	/**
	 * Returns a unique set of the modified channels
	 * @return Collection<EventChannel>
	 */
	public Collection<EventChannel> getModifiedChannels() {
		return getChannels().stream().filter(AEventRec::isModified).collect(Collectors.toSet());
	}

	/**
	 * True only when exactly one channel is modified and its type equals clazz exactly, so a
	 * subclass channel does not count.
	 */
	public boolean isChangesUniqueToChannel( Class clazz ) {
		Collection<EventChannel> modChannels = getModifiedChannels();
		return modChannels.size() == 1 && modChannels.iterator().next().getObjectType().equals(clazz);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(getClass().getSimpleName());
		sb.append( " [" );
		Collection<EventChannel> modified = getModifiedChannels();
		for (EventChannel ec: modified) {
			sb.append( ec.getObjectType().getSimpleName() );
			sb.append( ec.getChanges() );
			sb.append( " " );
		}
		sb.append( "]" );
		return sb.toString();
	}

	/**
	 * Times one observer update from the difference of two timer readings and stores the result
	 * under that observer.
	 */
	private void notifyTimed(theTimer timer, Map timings, IEventObserver observer) {
		double t1 = timer.curr();
		observer.update( this );
		double t2 = timer.curr();
		timings.put( observer, t2 - t1 );
	}

	private static final IEventRecord EMPTY_EVENT_REC = EmptyEventRec.INSTANCE;

	/**
	 * Holds the channels of one batch of events together with the pause state that controls when
	 * it is dispatched.
	 */
	private static class EventData {
		/**
		 * Keyed by concrete class, with classes ordered by name.
		 */
		private final Map<Class, EventChannel> d_typeChannelMap;
		/**
		 * Maps each class and interface to the channels of every recorded concrete type assignable
		 * to it.
		 */
		private final Map<Class, Set<EventChannel>> d_superclassChannelMap;
		/**
		 * Number of open pauses; notification fires only when this is zero.
		 */
		private int d_pauseCounter;
		private boolean d_listening;
		/*
			Position at which the event manager has been paused last.
			When resuming from a pause, if pause count is greater than this position, we should not be receiving
			any more events - resume pause counter and ignore.
			If reached last pause, then begin recording events again.
		*/
		private int d_lastListeningPos;
		/**
		 * Set when any recording changes a channel and reset by clearEvents.
		 */
		private boolean d_changed;

		public EventData() {
			d_typeChannelMap = new SortedMap<>((clazz1, clazz2) -> clazz1.getName().compareTo(clazz2.getName()));
			d_superclassChannelMap = new HashMap<>();
			d_pauseCounter = 0;
			d_listening = true;
			d_lastListeningPos = 0;
			d_changed = false;
		}

		/**
		 * Looks up only the object's own class. An add counts as a change, and a recorded general
		 * change matches any specific key, so isChanged(o, "name") is true if o was recorded with
		 * EVT_GENERAL.
		 */
		private <ObjT> boolean isChanged(ObjT o, Object testChange) {
			if (o == null) {
				return false;
			}
			EventChannel chnl = d_typeChannelMap.get(o.getClass());
			if (chnl == null) {
				return false;
			}
			return chnl.isAddedThisType(o) ||
					chnl.isChangedThisType(o, testChange) ||
					(testChange != EventChannel.EVT_GENERAL && chnl.isChangedThisType(o, EventChannel.EVT_GENERAL));
		}

		private <ObjT> boolean isChanged(ObjT o, Predicate<Object> changeFilter) {
			if (o == null) {
				return false;
			}
			EventChannel chnl = d_typeChannelMap.get(o.getClass());
			if (chnl == null) {
				return false;
			}
			return chnl.isAddedThisType(o) || chnl.isChangedThisType(o, changeFilter);
		}

		private <ObjT> boolean isAdded(ObjT o) {
			if (o == null) {
				return false;
			}
			EventChannel chnl = d_typeChannelMap.get(o.getClass());
			if (chnl == null) {
				return false;
			}
			return chnl.isAddedThisType(o);
		}

		private <ObjT> boolean isRemoved(ObjT o) {
			if (o == null) {
				return false;
			}
			EventChannel chnl = d_typeChannelMap.get(o.getClass());
			if (chnl == null) {
				return false;
			}
			return chnl.isRemovedThisType(o);
		}

		/**
		 * Through the supertype index this covers the type and all its subtypes. Exclusions remove
		 * channels filed under the excluded types; for example, Object.class with exclusion
		 * String.class yields every modified channel except String's.
		 */
		private <T extends Object> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type, Class... exclusions) {
			Set<EventChannel<? extends T>> affectedChannels = new LinkedIdentityHashSet<>();
			Set<EventChannel> channels = d_superclassChannelMap.get( type );
			if (channels != null) {
				for (EventChannel channel: channels) {
					if (channel.isModified()) {
						affectedChannels.add(channel);
					}
				}
			}

			for (Class exclusion: exclusions) {
				Set<EventChannel> exlChannels = d_superclassChannelMap.get(exclusion);
				if (exlChannels != null) {
					affectedChannels.removeAll(exlChannels);
				}
			}
			return affectedChannels;
		}

		/**
		 * Channels this data lacks are added as clones, so the source can be cleared and reused
		 * without touching them. Returns true only if something new was added.
		 */
		private boolean mergeFrom(EventData data) {
			boolean merged = false;
			for (var entry: data.d_typeChannelMap.entrySet()) {
				Class objType = entry.getKey();
				EventChannel mergeChannel = entry.getValue();
				EventChannel existingChannel = this.d_typeChannelMap.get(objType);
				if (existingChannel == null) {
					EventChannel channelClone = mergeChannel.clone();
					this.d_typeChannelMap.put(objType, channelClone);
					this.associateSuperclassesWithChannel(objType, channelClone);
					merged = true;
				}
				else {
					merged |= existingChannel.mergeFrom(mergeChannel);
				}
			}
			return merged;
		}

		/**
		 * The counter always increases. Once a pause has stopped listening, nested pauses cannot
		 * restart it, and d_lastListeningPos records the deepest level that still listens.
		 */
		private void pause(boolean listenToEvents) {
			d_pauseCounter++;
			if (!d_listening) {
				return;
			}

			d_listening = listenToEvents;
			if (d_listening) {
				d_lastListeningPos = d_pauseCounter;
			}
		}

		/**
		 * Trace: pause(true) gives counter 1 and position 1; pause(false) gives counter 2. The
		 * first resume sees 2 > 1, drops to 1, restores listening and returns false. The second
		 * resume drops both to 0 and returns true.
		 */
		private boolean resume() {
			assert d_pauseCounter > 0;
			if (d_pauseCounter > d_lastListeningPos) {
				d_pauseCounter--;
				if (d_pauseCounter == d_lastListeningPos) {
					d_listening = true;
				}
				return false;
			}

			d_pauseCounter--;
			d_lastListeningPos--;
			return true;
		}

		/**
		 * Channels stay registered; each is told its events were dispatched, and the changed flag
		 * is reset.
		 */
		private void clearEvents() {
			for (EventChannel channel: d_typeChannelMap.values()) {
				channel.eventDispatched();
			}
			d_changed = false;
		}


		/**
		 * Creates a channel lazily the first time an object of a concrete class is recorded, and
		 * indexes it under each supertype.
		 */
		private EventChannel getSpecificChannel(Object o, boolean identityObjHashes) {
			Class type = o.getClass();
			EventChannel ec = d_typeChannelMap.get( type );
			if (ec == null) {
				ec = new EventChannel(type, identityObjHashes);
				d_typeChannelMap.put(type, ec);
				associateSuperclassesWithChannel(type, ec);
			}
			return ec;
		}

		/**
		 * Recursion stops on null, which getSuperclass returns above Object and for interfaces. An
		 * interface reached by more than one path is offered the same channel again, and the
		 * name-ordered set keeps only one.
		 */
		private void associateSuperclassesWithChannel( Class clazz, EventChannel channel ) {
			if (clazz == null) {
				return;
			}

			Set<EventChannel> channelSet = d_superclassChannelMap.get(clazz);
			if (channelSet == null) {
				channelSet = new TreeSet<>(classNameComparator);
				d_superclassChannelMap.put(clazz, channelSet);
			}
			channelSet.add(channel);

			// also associate channel with interfaces and superclass
			associateSuperclassesWithChannel(clazz.getSuperclass(), channel);
			for (Class ifaceClass: clazz.getInterfaces()) {
				associateSuperclassesWithChannel(ifaceClass, channel);
			}
		}
	}

}
