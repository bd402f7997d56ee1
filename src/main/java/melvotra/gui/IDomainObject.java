/*
 * Default methods that forward update pausing and event firing to the object's domain, so an
 * implementer only has to supply setDomain and getDomain. With no domain set, each one does
 * nothing and reports false, or hands back an empty pause. The single-object and varargs forms of
 * added and removed events are turned into collections, and only the collection forms reach the
 * domain's events. openPause wraps the domain's pause in an AutoCloseable so that it can be used
 * in try-with-resources.
 */
package melvotra.gui;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import melvotra.util.Events;

public interface IDomainObject<T extends Mediator> {

    void setDomain(T domain);

    T getDomain();

    default boolean isListening() {
        if (getDomain() != null) {
            return getDomain().isListening();
        }
        return false;
    }

    default void pauseUpdates() {
        if (getDomain() != null) {
            getDomain().pauseUpdates();
        }
    }

    default void pauseUpdates(boolean listenToEvents) {
        if (getDomain() != null) {
            getDomain().pauseUpdates(listenToEvents);
        }
    }

    default boolean resumeUpdates() {
        if (getDomain() != null) {
            return getDomain().resumeUpdates();
        }
        return false;
    }

    default boolean willFireOnResume() {
        return getDomain() != null && getDomain().willFireOnResume();
    }

    default boolean addedEvt(Object obj) {
        return addedEvt(Collections.singleton(obj));
    }

    default boolean addedEvt(Object... objs) {
        return addedEvt(Arrays.asList(objs));
    }

    default boolean addedEvt(Collection<?> objs) {
        return getDomain() != null && getDomain().getEvents().added(objs);
    }

    default boolean removedEvt(Object obj) {
        return removedEvt(Collections.singleton(obj));
    }

    default boolean removedEvt(Object... objs) {
        return removedEvt(Arrays.asList(objs));
    }

    default boolean removedEvt(Collection<?> objs) {
        return getDomain() != null && getDomain().getEvents().removed(objs);
    }

    /**
     * The implementing object itself is passed to the domain's events as the source of the change.
     */
    default boolean changedEvt(Object... evts) {
        return getDomain() != null && getDomain().getEvents().changed(this, evts);
    }

    default EventPause openPause() {
        return openPause(true);
    }

    default EventPause openPause(boolean listenToEvents) {
        T domain = getDomain();
        // Without a domain, this returns a pause wrapping null, which makes close a no-op, so
        // callers can use try-with-resources without checking for a domain first.
        return domain != null ? new EventPause(domain.getEvents().openPause(listenToEvents)) : new EventPause(null);
    }

    public static class EventPause implements AutoCloseable {
        private Events.EventPause d_pause;
        private EventPause(Events.EventPause pause) {
            d_pause = pause;
        }
        @Override
        public void close() {
            // The field is cleared before the inner pause is closed, so a second close does
            // nothing and the domain pause is closed at most once.
            if (d_pause != null) {
                Events.EventPause pause = d_pause;
                d_pause = null;
                pause.close();
            }
        }
        
    }
}
