/*
 * Event record with no additions, removals or changes. Every query returns empty or false, and
 * filter returns the record itself, so one shared INSTANCE can serve any element type.
 */
package melvotra.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Predicate;

public class EmptyEventRec<ObjT> extends AEventRec<ObjT> {
    /**
     * Raw type, so it can be assigned to any EmptyEventRec or IEventRecord type without a cast, at
     * the cost of an unchecked warning.
     */
    public static final EmptyEventRec INSTANCE = new EmptyEventRec<>();

    @Override
    public IEventRecord<ObjT> filter(Predicate<? super ObjT> filter) {
        // Filtering nothing still gives nothing, so no new record is needed.
        return this;
    }

    public boolean hasChanged() {
        return false;
    }

    @Override
    public Set<ObjT> getAddedObjs() {
        return Collections.emptySet();
    }

    @Override
    public Set<ObjT> getRemovedObjs() {
        return Collections.emptySet();
    }

    @Override
    public Set<Object> getChanges() {
        return Collections.emptySet();
    }

    @Override
    public Set<ObjT> getChangedObjs(Object... changes) {
        return Collections.emptySet();
    }

    @Override
    public Set<ObjT> filterChanges(Predicate<Object> changeFilter) {
        return Collections.emptySet();
    }

    @Override
    public void getChanges(Object obj, Collection<Object> changes) {
    }

    @Override
    public boolean isChanged(Object obj) {
        return false;
    }

    @Override
    public boolean isChanged(Object obj, Object change) {
        return false;
    }

    @Override
    public boolean containsChange(Object change) {
        return false;
    }
}
