/*
 * Groups tasks into one undoable task across three lists. Tasks added before run are
 * predetermined. Tasks queued by the two subclass hooks during the first run go into the first- or
 * last-runtime list, chosen by d_state. run pauses updates on every mediator, fills the runtime
 * lists once, then runs the first-runtime, predetermined and last-runtime lists in that order, and
 * resumes updates. undo reverses this: it works through the lists in the opposite order, and each
 * list from its end.
 */
package melvotra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import melvotra.gui.Mediator;

public class CompositeTask<T extends Mediator> implements Task {

    /**
     * Hook called during the first run while the state routes addTask to the first-runtime list.
     * Tasks added here run before the predetermined ones.
     */
    protected void queueBeginRuntimeTasks() {
    }

    /**
     * Hook called right after queueBeginRuntimeTasks. Tasks added here go to the last-runtime list
     * and run after the predetermined ones.
     */
    protected void queueEndRuntimeTasks() {
    }

    /**
     * Only run changes the state, and only forward: from predetermined through the two runtime
     * states to complete.
     */
    private static final int STATE_PREDETERMINEDTASKS     = 0;
    private static final int STATE_FIRSTRUNTIMETASKS      = 1;
    private static final int STATE_LASTRUNTIMETASKS       = 2;
    private static final int STATE_TASKADDINGCOMPLETE     = 3;
    private int                                           d_state               = STATE_PREDETERMINEDTASKS;
    private List<Task>										d_currentAddTasks;
    /**
     * Each list is created on the first add. Null means no tasks, and every reader treats null as
     * empty.
     */
    private List<Task>										d_predeterminedTasks;
    private List<Task>										d_firstRuntimeTasks;
    private List<Task>										d_lastRuntimeTasks;
    /**
     * Identity set, so each mediator instance is paused and resumed once. It is a copy of the
     * caller's set.
     */
    private final Set<T>                                  d_mediators;

    public CompositeTask(T mediator) {
        // A null mediator gives an empty set, so pausing and resuming do nothing.
        this(mediator != null ? Sets.fromArrayIHS(mediator)
                : new IdentityHashSet<T>());
    }

    public CompositeTask(Set<T> mediators) {
        this.d_mediators = new IdentityHashSet<>(mediators);
    }

    public final Set<T> getDomains() {
        return this.d_mediators;
    }

    public void addTask(Task t) {
        // The shared EmptyTask instance and null are dropped without being stored.
        if (t == EmptyTask.INSTANCE) {
            return;
        }
        assert this.d_predeterminedTasks == null
                || this.d_firstRuntimeTasks == null
                || this.d_lastRuntimeTasks == null;
        if (t == null) {
            return;
        }

        // addTask is meant for use before run or from within the two hooks. Once the state is
        // TASKADDINGCOMPLETE, getCurrentTasks has no list to return.
        List<Task> tasks = this.getCurrentTasks();
        tasks.add(t);
    }

    public void addTasks(Collection<Task> tasks) {
        for (Task task : tasks) {
            this.addTask(task);
        }
    }

    private List<Task> getCurrentTasks() {
        switch (this.d_state) {
        case STATE_PREDETERMINEDTASKS:
            if (this.d_predeterminedTasks == null) {
                this.d_predeterminedTasks = new ArrayList<>();
            }
            return this.d_predeterminedTasks;
        case STATE_FIRSTRUNTIMETASKS:
            if (this.d_firstRuntimeTasks == null) {
                this.d_firstRuntimeTasks = new ArrayList<>();
            }
            return this.d_firstRuntimeTasks;
        case STATE_LASTRUNTIMETASKS:
            if (this.d_lastRuntimeTasks == null) {
                this.d_lastRuntimeTasks = new ArrayList<>();
            }
            return this.d_lastRuntimeTasks;
        default:
            assert false;
            return null;
        }
    }

    @Override
    public boolean canUndo() {
        return this.canUndoList(this.d_predeterminedTasks)
                && this.canUndoList(this.d_firstRuntimeTasks)
                && this.canUndoList(this.d_lastRuntimeTasks);
    }

    private boolean canUndoList(List<Task> list) {
        if (list == null) {
            return true;
        }
        for (Task t : list) {
            if (!t.canUndo()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getEst() {
        int est = 0;
        int predetEst = this.getListEst(this.d_predeterminedTasks);
        int firstEst = this.getListEst(this.d_firstRuntimeTasks);
        int lastEst = this.getListEst(this.d_lastRuntimeTasks);
        if (predetEst > est) {
            est = predetEst;
        }
        if (firstEst > est) {
            est = firstEst;
        }
        if (lastEst > est) {
            est = lastEst;
        }
        return est;
    }

    public int getListEst(List<Task> list) {
        int est = 0;
        if (list == null) {
            return est;
        }
        for (Task t : list) {
            if (t.getEst() > est) {
                est = t.getEst();
            }
        }
        return est;
    }

    @Override
    public boolean isMajor() {
        if (this.d_predeterminedTasks != null) {
            for (Task t : this.d_predeterminedTasks) {
                if (t.isMajor()) {
                    return true;
                }
            }
        }
        if (this.d_firstRuntimeTasks != null) {
            for (Task t : this.d_firstRuntimeTasks) {
                if (t.isMajor()) {
                    return true;
                }
            }
        }
        if (this.d_lastRuntimeTasks != null) {
            for (Task t : this.d_lastRuntimeTasks) {
                if (t.isMajor()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void undo() {
        // Undoes in the reverse of run's order: last-runtime, predetermined, then first-runtime.
        this.pauseUpdates();
        this.undoList(this.d_lastRuntimeTasks);
        this.undoList(this.d_predeterminedTasks);
        this.undoList(this.d_firstRuntimeTasks);
        this.resumeUpdates();
    }

    private void undoList(List<Task> list) {
        if (list == null) {
            return;
        }
        // Starts the iterator at the end so tasks within a list are undone newest first.
        ListIterator<Task> revIt = list.listIterator(list.size());
        while (revIt.hasPrevious()) {
            revIt.previous().undo();
        }
    }

    @Override
    public void run() {
        this.pauseUpdates();
        // The hooks run only on the first call. A later run, for example after undo, replays the
        // same lists without queueing again.
        if (this.d_state != STATE_TASKADDINGCOMPLETE) {
            this.d_state = STATE_FIRSTRUNTIMETASKS;
            this.queueBeginRuntimeTasks();
            this.d_state = STATE_LASTRUNTIMETASKS;
            this.queueEndRuntimeTasks();
            this.d_state = STATE_TASKADDINGCOMPLETE;
        }
        this.runList(this.d_firstRuntimeTasks);
        this.runList(this.d_predeterminedTasks);
        this.runList(this.d_lastRuntimeTasks);
        this.resumeUpdates();
    }

    private void runList(List<Task> list) {
        if (list == null) {
            return;
        }
        for (Task t : list) {
            t.run();
        }
    }

    protected void pauseUpdates(boolean listenToEvents) {
        for (T med : this.d_mediators) {
            med.pauseUpdates(listenToEvents);
        }
    }

    protected void pauseUpdates() {
        for (T med : this.d_mediators) {
            med.pauseUpdates();
        }
    }

    protected void resumeUpdates() {
        for (T med : this.d_mediators) {
            med.resumeUpdates();
        }
    }
}
