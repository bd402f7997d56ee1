/*
 * Presents several event records (channels) as one record. Boolean queries loop over the channels
 * in list order and stop at the first hit. The object sets are lazy CompositeSet views: each view
 * fetches a channel's set on first use and keeps it, keyed by channel identity. The union of
 * change kinds is built on the first getChanges call and reused afterwards. filter builds a new
 * composite of the filtered channels.
 */
package melvotra.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class CompositeEvtRec<ObjT> extends AEventRec<ObjT> {
    /**
     * List order sets the iteration order of the composite sets and decides which channel answers
     * getChanges(obj, changes).
     */
    private final List<? extends IEventRecord<? extends ObjT>> d_channels;
    /**
     * Null until the first getChanges call, then kept for the life of this record.
     */
    private Set<Object>                                        d_cachedChanges;

    public CompositeEvtRec(
            Collection<? extends IEventRecord<? extends ObjT>> channels) {
        // A List argument is kept without copying, so it stays shared with the caller. Any other
        // collection is copied in its iteration order.
        this.d_channels = channels instanceof List ? (List<? extends IEventRecord<? extends ObjT>>) channels
                : new ArrayList<>(channels);
    }

    @Override
    public IEventRecord<ObjT> filter(Predicate<? super ObjT> filter) {
        // These shortcuts avoid wrapping every channel when the predicate's outcome is known up
        // front.
        if (Predicates.alwaysTrue(filter)) {
            return this;
        }
        if (Predicates.alwaysFalse(filter)) {
            return EmptyEventRec.INSTANCE;
        }
        List<IEventRecord<? extends ObjT>> newChannels = new ArrayList<>(
                this.d_channels.size());
        for (IEventRecord<? extends ObjT> rec : this.d_channels) {
            newChannels.add(rec.filter(filter));
        }
        return new CompositeEvtRec<>(newChannels);
    }

    @Override
    public boolean isModified() {
        for (IEventRecord<? extends ObjT> rec : this.d_channels) {
            if (rec.isModified()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<ObjT> getAddedObjs() {
        // Returns a new view on each call, and nothing is fetched from the channels until the view
        // is queried.
        return new CompAddSet();
    }

    @Override
    public Set<ObjT> getRemovedObjs() {
        return new CompRemoveSet();
    }

    @Override
    public Set<Object> getChanges() {
        // The linked set keeps first-seen order and merges duplicates. For example, channels with
        // {A,B} and {B,C} give {A,B,C}.
        if (this.d_cachedChanges == null) {
            this.d_cachedChanges = new LinkedHashSet<>();
            for (IEventRecord<? extends ObjT> rec : this.d_channels) {
                this.d_cachedChanges.addAll(rec.getChanges());
            }
        }
        return this.d_cachedChanges;
    }

    @Override
    public Set<ObjT> getChangedObjs(Object... changes) {
        return new CompChangedObjsSet(changes);
    }

    @Override
    public Set<ObjT> filterChanges(Predicate<Object> changeFilter) {
        return new CompFilteredChangedObjsSet(changeFilter);
    }

    @Override
    public boolean isChanged(Object obj) {
        for (IEventRecord<? extends ObjT> channel : this.d_channels) {
            if (channel.isChanged(obj)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isChanged(Object obj, Object change) {
        for (IEventRecord<? extends ObjT> channel : this.d_channels) {
            if (channel.isChanged(obj, change)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsChange(Object change) {
        for (IEventRecord<? extends ObjT> channel : this.d_channels) {
            if (channel.containsChange(change))
                return true;
        }
        return false;
    }

    @Override
    public void getChanges(Object obj, Collection<Object> changes) {
        for (IEventRecord<? extends ObjT> channel : this.d_channels) {
            if (channel.isChanged(obj)) {
                channel.getChanges(obj, changes);
                break;
            }
        }
    }

    private abstract class CompositeSet<E> extends AbstractSet<E> {
        /**
         * Keyed by identity so that channels which compare equal still get their own entries. It
         * is filled lazily by getCachedSet.
         */
        private final Map<IEventRecord<? extends ObjT>, Set<? extends E>> d_cachedSets = new IdentityHashMap<>();

        public CompositeSet() {
        }

        protected abstract Set<? extends E> getSet(
                IEventRecord<? extends ObjT> c);

        @SuppressWarnings("unchecked")
		protected Set<? extends E> getCachedSet(IEventRecord<? extends ObjT> channel) {
            Set<? extends E> set = d_cachedSets.get(channel);
            if (set == null) {
                set = getSet(channel);
                d_cachedSets.put(channel, set);
            }
            return set;
        }

        @Override
        public Iterator<E> iterator() {
            // Collects the per-channel sets in channel order for CompositeIterator to walk.
            List<Set<? extends E>> sets = new ArrayList<>(
                    CompositeEvtRec.this.d_channels.size());
            for (IEventRecord<? extends ObjT> channel : CompositeEvtRec.this.d_channels) {
                sets.add(this.getCachedSet(channel));
            }
            return new CompositeIterator<>(sets);
        }

        @Override
        public int size() {
            int size = 0;
            for (IEventRecord<? extends ObjT> channel : CompositeEvtRec.this.d_channels) {
                size += this.getCachedSet(channel).size();
            }
            return size;
        }

        @Override
        public boolean contains(Object o) {
            for (IEventRecord<? extends ObjT> channel : CompositeEvtRec.this.d_channels) {
                if (this.getCachedSet(channel).contains(o)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isEmpty() {
            for (IEventRecord<? extends ObjT> channel : CompositeEvtRec.this.d_channels) {
                if (!this.getCachedSet(channel).isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    private class CompAddSet extends CompositeSet<ObjT> {
        private CompAddSet() {
        }

        @Override
        protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> channel) {
            return channel.getAddedObjs();
        }
    }

    private class CompRemoveSet extends CompositeSet<ObjT> {
        private CompRemoveSet() {
        }

        @Override
        protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> channel) {
            return channel.getRemovedObjs();
        }
    }

    private class CompChangedObjsSet extends CompositeSet<ObjT> {
        /**
         * Kept by reference and handed unchanged to every channel.
         */
        private final Object[] d_changes;

        public CompChangedObjsSet(Object[] changes) {
            this.d_changes = changes;
        }

        @Override
        protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> channel) {
            return channel.getChangedObjs(this.d_changes);
        }
    }

    private class CompFilteredChangedObjsSet extends CompositeSet<ObjT> {
        private final Predicate<Object> d_filter;

        public CompFilteredChangedObjsSet(Predicate<Object> filter) {
            this.d_filter = filter;
        }

        @Override
        protected Set<? extends ObjT> getSet(IEventRecord<? extends ObjT> channel) {
            return channel.filterChanges(this.d_filter);
        }
    }
}
