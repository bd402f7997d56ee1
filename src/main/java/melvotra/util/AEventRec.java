/*
 * Abstract event record that answers every yes/no query from three sets a subclass supplies: added
 * objects, removed objects and change kinds (getChanges). The has* tests check whether those sets
 * are empty, and the *Only tests combine them. The change-kind tests scan getChanges or pass the
 * work to the subclass's getChangedObjs.
 */
package melvotra.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public abstract class AEventRec<ObjT> implements IEventRecord<ObjT> {
    @Override
    public boolean isModified() {
        return !getAddedObjs().isEmpty() || !getRemovedObjs().isEmpty() || !getChanges()
                .isEmpty();
    }

    @Override
    public boolean areAddsOnly() {
        return this.hasAddedObjs() && !this.hasRemovedObjs() && !this.hasChangedObjs();
    }

    @Override
    public boolean areRemovesOnly() {
        return !this.hasAddedObjs() && this.hasRemovedObjs() && !this.hasChangedObjs();
    }

    @Override
    public boolean areChangesOnly() {
        return !this.hasAddedObjs() && !this.hasRemovedObjs() && this.hasChangedObjs();
    }

    @Override
    public boolean hasAddedObjs() {
        return !this.getAddedObjs().isEmpty();
    }

    @Override
    public boolean hasRemovedObjs() {
        return !getRemovedObjs().isEmpty();
    }

    @Override
    public boolean hasChangedObjs() {
        return !getChanges().isEmpty();
    }

    @Override
    public boolean hasChangedObjs(Object... changes) {
        Set<Object> allChanges = this.getChanges();
        for (Object change : changes) {
            if (allChanges.contains(change)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean anyChangesMatch(Predicate<Object> changeFilter) {
        for (Object change : this.getChanges()) {
            if (changeFilter.test(change)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean areChangesExclusiveTo(Object... changes) {
        if (changes.length >= 1) {
            int count = 0;
            for (Object change : changes) {
                if (this.hasChangedObjs(change)) {
                    ++count;
                }
            }
            return count == this.getChanges().size();
        }
        assert false;
        return false;
    }

    @Override
    public boolean allChangesMatch(Predicate<Object> changeFilter) {
        // These identity checks short-cut the shared filters. The reject-all case returns false
        // even when there are no changes, where the loop below would return true.
        if (changeFilter == Filters.rejectAll()) {
            return false;
        }
        if (changeFilter == Filters.acceptAll()) {
            return true;
        }

        Set<Object> changes = this.getChanges();
        for (Object change : changes) {
            if (!changeFilter.test(change)) {
                return false;
            }
        }
        return true;
    }


    @Override
    public Set<ObjT> getChangedNotOfType(Object... changes) {
        Set<Object> types = new LinkedHashSet<>(this.getChanges());
        types.removeAll(Arrays.asList(changes));
        if (types.isEmpty()) {
            return Collections.emptySet();
        } else {
            return this.getChangedObjs(types.toArray());
        }
    }
}
