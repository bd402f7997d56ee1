package melvotra.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Records add, remove and change events for objects of a single type until they are dispatched.
 * <ul>
 * <li>{@link #added(Object) added(o)} -- adds o to the added set. If o is in the removed set, it
 * is taken out of that set and recorded as a general change instead.</li>
 * <li>{@link #removed(Object) removed(o)} -- if o is in the added set, the add is cancelled;
 * otherwise all recorded changes to o are dropped and o is added to the removed set.</li>
 * <li>{@link #changed(Object, Object...) changed(o, changes...)} -- if o is neither added nor
 * removed, records o under each given change, or under {@link #EVT_GENERAL} if no change is
 * given.</li>
 * </ul>
 */
public class EventChannel<ObjT> extends AEventRec<ObjT> implements Cloneable {
	public static final Object EVT_GENERAL = Events.EVT_GENERAL;

	private Set<ObjT> d_adds, d_removes;
	private Map<Object, Set<ObjT>> d_changeMap;

	private final Class<ObjT> d_type;
	private final boolean d_identityObjHash;
	private final Predicate<? super ObjT> d_filter;

	public EventChannel(final Class<ObjT> objType, final boolean identityObjHash) {
		d_type = objType;
		d_identityObjHash = identityObjHash;

		d_adds = this.newObjSet();
		d_removes = this.newObjSet();
		d_changeMap = new LinkedHashMap<Object, Set<ObjT>>();

		d_filter = Predicates.alwaysTrue();
	}

	/**
	 * Takes the given collections as they are, without copying, so the new channel and whoever
	 * supplied them share the same state.
	 */
	protected EventChannel(final Class<ObjT> type, final Set<ObjT> adds, final Set<ObjT> removes,
			final Map<Object, Set<ObjT>> changeMap, final boolean identityObjHash,
			final Predicate<? super ObjT> filter) {
		d_type = type;
		d_adds = adds;
		d_removes = removes;
		d_changeMap = changeMap;
		d_identityObjHash = identityObjHash;
		d_filter = filter;
	}

	/** @see melvotra.util.IEventRecord#filter(Predicate) */
	@Override
	public IEventRecord<ObjT> filter(final Predicate<? super ObjT> filter) {
		if (Predicates.alwaysTrue(filter)) return this;
		else if (Predicates.alwaysFalse(filter)) return EmptyEventRec.INSTANCE;
		// The returned channel shares this channel's add, remove and change collections rather
		// than copying them, so events recorded through either one are seen by both, and
		// eventDispatched on either clears both.
		return new EventChannel<ObjT>(d_type, d_adds, d_removes, d_changeMap, d_identityObjHash,
				filter);
	}

	@Override
	protected EventChannel<ObjT> clone() {
		try {
			final EventChannel<ObjT> clone = (EventChannel<ObjT>)super.clone();
			// Every set is copied, including each per-change set, so that recording events on the
			// clone never alters this channel.
			clone.d_adds = newObjSet(d_adds);
			clone.d_removes = newObjSet(d_removes);
			clone.d_changeMap = new LinkedHashMap<Object, Set<ObjT>>(d_changeMap);
			clone.d_changeMap.replaceAll((change, objs) -> newObjSet(objs));
			return clone;
		} catch(final CloneNotSupportedException e) {
			// The class implements Cloneable, so this branch is not expected to run.
			assert false;
			return this;
		}
	}

	public boolean mergeFrom(final EventChannel<ObjT> from) {
		boolean merged = false;

		// The order matters: adds come first so that changes to newly added objects are skipped by
		// changed(), and removes come last so that removed() drops any change recorded for those
		// objects. The source's filter is not applied; its raw sets are merged.
		merged |= added(from.d_adds);
		for(final Map.Entry<Object, Set<ObjT>> entry : from.d_changeMap.entrySet())
			merged |= changed(entry.getValue(), entry.getKey());

		merged |= removed(from.d_removes);
		return merged;
	}

	public Class<ObjT> getObjectType() {
		return d_type;
	}

	public Predicate<? super ObjT> getFilter() {
		return d_filter;
	}

	public boolean handlesSubType(final Class type) {
		// True when d_type is the given type or one of its subtypes.
		return type.isAssignableFrom(d_type);
	}

	protected Set<ObjT> newObjSet() {
		return newObjSet(Collections.emptySet());
	}

	protected Set<ObjT> newObjSet(final Collection<ObjT> existing) {
		// Linked sets keep the objects in insertion order
		return d_identityObjHash ? new LinkedIdentityHashSet<ObjT>(existing)
				: new LinkedHashSet<ObjT>(existing);
	}

	public boolean added(final ObjT obj) {
		// Returns true even if obj was already in the add set.
		if(!d_removes.remove(obj)) {
			d_adds.add(obj);
			return true;
		} else return changed(obj); // re-adding a removed object is recorded as a change
	}

	@SuppressWarnings("unchecked")
	public boolean added(final ObjT... objs) {
		boolean evtFired = false;
		for(final ObjT obj : objs)
			if (added(obj)) evtFired = true;
		return evtFired;
	}

	public boolean added(final Collection<? extends ObjT> objs) {
		boolean evtFired = false;
		for(final ObjT obj : objs)
			if (added(obj)) evtFired = true;
		return evtFired;
	}

	private void removeChangesTo(final ObjT obj) {
		final Iterator<Map.Entry<Object, Set<ObjT>>> changeIt = d_changeMap.entrySet().iterator();
		while(changeIt.hasNext()) {
			final Map.Entry<Object, Set<ObjT>> entry = changeIt.next();
			final Set<ObjT> objs = entry.getValue();
			// An entry whose set becomes empty is dropped, so getChanges() and containsChange()
			// never report a change with no objects.
			if (objs.remove(obj) && objs.isEmpty()) changeIt.remove();
		}
	}

	private boolean addChangeTo(final ObjT obj, final Object change) {
		Set<ObjT> changedObjs = d_changeMap.get(change);
		if (changedObjs == null) {
			changedObjs = newObjSet();
			d_changeMap.put(change, changedObjs);
		}
		return changedObjs.add(obj);
	}

	/**
	 * Add the given object to the remove set. If the given object is in the add set, it will be
	 * removed from that set instead.
	 * @param obj -- the object to remove
	 * @return true if the object was not in the add set and was recorded as removed
	 * @see #added(Object)
	 */
	public boolean removed(final ObjT obj) {
		// Cancelling a pending add leaves no remove event, and the method returns false.
		if(!d_adds.remove(obj)) {
			removeChangesTo(obj);
			d_removes.add(obj);

			return true;
		} else return false;
	}

	/**
	 * Add the given objects to the remove set. If the given objects are in the add set, they will
	 * be removed from that set instead.
	 * @param objs -- the objects to remove
	 * @return true if at least one of the objects was not in the add set and was recorded as
	 *         removed
	 * @see #added(Object)
	 */
	@SuppressWarnings("unchecked")
	public boolean removed(final ObjT... objs) {
		boolean evtFired = false;
		for(final ObjT obj : objs)
			evtFired |= removed(obj);
		return evtFired;
	}

	public boolean removed(final Collection<? extends ObjT> objs) {
		boolean evtFired = false;
		for(final ObjT obj : objs)
			evtFired |= removed(obj);
		return evtFired;
	}

	/**
	 * Inform this event that the given object has changed.
	 * @param obj -- the object that changed
	 * @return true if a new change was recorded for the object
	 */
	public boolean changed(final ObjT obj, final Object... changes) {
		// Objects that are already added or removed get no change entries, and the method returns
		// false for them.
		if (!d_adds.contains(obj) && !d_removes.contains(obj)) {
			boolean modified = false;
			// A call with no change ids is recorded under EVT_GENERAL.
			if (changes.length == 0) modified |= addChangeTo(obj, EVT_GENERAL);
			else for(final Object change : changes)
				modified |= addChangeTo(obj, change);
			return modified;
		} else return false;
	}

	/**
	 * Change all the objs as specified for {@link #changed(Object, Object...)}
	 * @param objs -- the objects to change
	 * @return true if a new change was recorded for at least one of the objects
	 */
	@SuppressWarnings("unchecked")
	public boolean changed(final Collection<? extends ObjT> objs, final Object... changes) {
		boolean evtFired = false;
		for(final ObjT obj : objs)
			evtFired |= changed(obj, changes);
		return evtFired;
	}

	private Set<ObjT> filter(final Set<ObjT> objs) {
		return Predicates.alwaysTrue(d_filter) ? objs
				: Predicates.alwaysFalse(d_filter) ? Collections.emptySet()
						: theUtil.filter(objs, d_filter);
	}

	@Override
	public Set<ObjT> getAddedObjs() {
		return filter(Collections.unmodifiableSet(d_adds));
	}

	public boolean isAdded(final Object o) {
		// The type is checked before the cast, so objects of other types give false instead of
		// throwing.
		return d_type.isInstance(o) && d_filter.test(d_type.cast(o)) && d_adds.contains(o);
	}

	public boolean isAddedThisType(final ObjT o) {
		// This is checked only when assertions are enabled.
		assert d_type.isInstance(o);
		return d_filter.test(o) && d_adds.contains(o);
	}

	@Override
	public Set<ObjT> getRemovedObjs() {
		return filter(Collections.unmodifiableSet(d_removes));
	}

	public boolean isRemoved(final Object o) {
		return d_type.isInstance(o) && d_filter.test(d_type.cast(o)) && d_removes.contains(o);
	}

	public boolean isRemovedThisType(final ObjT o) {
		assert d_type.isInstance(o);
		return d_filter.test(o) && d_removes.contains(o);
	}

	/**
	 * Returns the immutable key set of change attributes
	 * @see melvotra.util.IEventRecord#getChanges()
	 */
	@Override
	public Set<Object> getChanges() {
		// because a user can change the filter on this event, we have to filter the change map keys
		// out if after filtering they would refer to an empty object set
		if (!d_changeMap.isEmpty() && !Predicates.alwaysTrue(d_filter)) return theUtil.map(
				theUtil.filter(d_changeMap.entrySet(), e -> !filter(e.getValue()).isEmpty()),
				e -> e.getKey());
		else return Collections.unmodifiableSet(d_changeMap.keySet());
	}

	@Override
	public void getChanges(final Object obj, final Collection<Object> changes) {
		// The channel's filter is applied only to instances of its type; other objects are still
		// looked up in the change sets.
		if (!d_type.isInstance(obj) || d_filter.test((ObjT)obj)) for(final Map.Entry<Object, Set<ObjT>> entry : d_changeMap
				.entrySet())
			if (entry.getValue().contains(obj)) changes.add(entry.getKey());
	}

	@Override
	public Set<ObjT> filterChanges(final Predicate<Object> changeFilter) {
		// The reject-all filter is recognised only by reference, so an equivalent predicate still
		// goes through the loop.
		if (d_changeMap.isEmpty() || changeFilter == Filters.rejectAll())
			return Collections.EMPTY_SET;
		else {
			int acceptedCount = 0;
			Set<ObjT> objs = Collections.EMPTY_SET;
			for(final Map.Entry<Object, Set<ObjT>> entry : d_changeMap.entrySet())
				if (changeFilter.test(entry.getKey())) {
					// The result is copied into a new set only when a second accepted change is
					// found. For example, if A={x,y} and B={y,z} are both accepted, the result is
					// {x,y,z} in insertion order; with only A accepted, A's filtered set is
					// returned as it is.
					if (acceptedCount == 0) objs = filter(entry.getValue());
					else {
						if (acceptedCount == 1) {
							final Set<ObjT> newObjs = newObjSet();
							newObjs.addAll(filter(objs));
							objs = newObjs;
						}
						objs.addAll(filter(entry.getValue()));
					}
					++acceptedCount;
				}
			return objs;
		}
	}

	/**
	 * The filtered objects that changed with the given change id
	 * @param change
	 * @return -- empty set if no objects changed with the given id
	 */
	public Set<ObjT> getChangedObjs(final Object change) {
		final Set<ObjT> changedObjs = d_changeMap.get(change);
		if (changedObjs == null) return Collections.EMPTY_SET;
		else return filter(changedObjs);
	}

	/**
	 * The objects that changed, if IDs is not specified or empty; otherwise, the objects that
	 * changed with the given IDs, which are treated as an OR condition (returns union of
	 * getChangedObjs(id) calls for given IDs)
	 * @return -- the objects that changed with the specified IDs, or all the objects that changed
	 *         if no IDs are specified
	 */
	@Override
	public Set<ObjT> getChangedObjs(final Object... changes) {
		if (d_changeMap.isEmpty()) return Collections.EMPTY_SET;
		else if (changes.length == 0) {
			if (d_changeMap.size() == 1) return filter(d_changeMap.values().iterator().next());
			else {
				final Set<ObjT> allObjs = newObjSet();
				for(final Set<ObjT> objs : d_changeMap.values())
					allObjs.addAll(filter(objs));
				return allObjs;
			}
		} else if (changes.length == 1) return getChangedObjs(changes[0]);
		else {
			// since changes.length >= 2, there is certain to be at least two changes
			boolean newSet = false;
			Set<ObjT> objs = getChangedObjs(changes[0]);
			for (int m = 1; m < changes.length; ++m) {
				final Set<ObjT> changedObjs = d_changeMap.get(changes[m]);
				if (changedObjs != null) {
					final Set<ObjT> filteredChangedObjs = filter(changedObjs);
					// A new set is made only when a later id adds a non-empty filtered set, so a
					// single contributing id returns its set without copying. For example, ids (A,
					// C, B) with A={x}, C unrecorded and B={y} give {x,y}.
					if (!newSet) {
						if (filteredChangedObjs.isEmpty()) continue;
						else {
							objs = newObjSet(objs);
							newSet = true;
						}
					}
					objs.addAll(filteredChangedObjs);
				}
			}
			return objs;
		}
	}

	public boolean isChangedThisType(final ObjT obj) {
		return isChangedThisType(obj, Predicates.alwaysTrue());
	}

	public boolean isChangedThisType(final ObjT obj, final Predicate<Object> changeFilter) {
		if (!d_filter.test(obj)) return false;

		return d_changeMap.entrySet().stream()
				.filter(entry -> entry.getKey() == EVT_GENERAL
						|| changeFilter.test(entry.getKey()))
				.anyMatch(entry -> entry.getValue().contains(obj));
	}

	/**
	 * See {@link #changed(Object, Object...)}
	 * @return true if the given object was changed, but not added or removed
	 */
	@Override
	public boolean isChanged(final Object obj) {
		return d_type.isInstance(obj) && isChangedThisType(d_type.cast(obj));
	}

	/**
	 * @return true if the given object was changed by the given attributeID, but not added or
	 *         removed
	 * @see #changed(Object, Object...)
	 */
	public boolean isChangedThisType(final ObjT obj, final Object change) {
		if (!d_filter.test(obj)) return false;

		return d_changeMap.getOrDefault(change, Collections.emptySet()).contains(obj);
	}

	@Override
	public boolean isChanged(final Object obj, final Object change) {
		return d_type.isInstance(obj) && isChangedThisType(d_type.cast(obj), change);
	}

	@Override
	public boolean containsChange(final Object change) {
		final Set<ObjT> changedObjs = d_changeMap.get(change);
		if (changedObjs == null) return false;
		else return !filter(changedObjs).isEmpty();
	}

	/**
	 * Clears the shared collections, so any channel made by filter() from this one is cleared too.
	 */
	protected void eventDispatched() {
		d_adds.clear();
		d_removes.clear();
		d_changeMap.clear();
	}

	@Override
	public String toString() {
		return "EventChannel of " + d_type;
	}
}
