/*
 * Records snapped cursor positions from mouse input as a sequence in which every point except
 * possibly the last is committed; a trailing uncommitted point acts as a temporary preview that
 * the next added point replaces. The mouse handlers filter events by button and drag tolerance and
 * pass them to addPoint, which skips duplicates, clears the redo stack on a commit and notifies
 * listeners through pointAdded. Undo moves the last committed point onto a redo stack, and redo
 * puts it back in front of any temporary point. Every public method of the outer class
 * synchronizes on the instance.
 */
package melvotra.scene3d.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapInfo;
import melvotra.util.theUtil;

public class MouseHistory {

    /**
     * Both callbacks run from synchronized methods, so they execute while the history's lock is
     * held; pointAdded also fires after undo and redo, passing the point that was removed or
     * restored.
     */
    public static interface IListener {
        public void pointAdded(MouseHistory sender, Point p);
        public void mouseLost(MouseHistory sender);
    }

    /**
     * Captures the snap's final location in p when it is built; after that only the committed flag
     * can change, through finalizePoints.
     */
    public static class Point {

        public Point(SnapInfo snap, boolean snapped, boolean dragged, boolean commit) {
            this.p = snap.getFinalSnapLocation();
            this.snap = snap;
            this.snapped = snapped;
            this.committed = commit;
            this.dragged = dragged;
        }

        public final Point3d p;
        // should always be the final snap!
        public final SnapInfo snap;
        public final boolean snapped;
        public final boolean dragged;

        public boolean committed;

        @Override
        public boolean equals(Object obj) {
            // Two points match when no coordinate differs by more than 1e-9, whatever their snap
            // or flags; undo's removeLastOccurrence compares by this rule.
            return obj == this || (obj instanceof Point && ((Point)obj).p.epsilonEquals(p, 1e-9));
        }
    }

    private final Deque<Point> d_history = new ArrayDeque<>();
    /**
     * Undone points with the most recent on top; reset and any committed addPoint empty it, so
     * redo only replays an unbroken run of undos.
     */
    private final Deque<Point> d_undoRedoStack = new ArrayDeque<>();

    private final List<IListener> d_listeners = new ArrayList<>();

    private boolean d_duplicatePointsAllowed = false;

    public synchronized void setDuplicatesAllowed(boolean allowed) {
        d_duplicatePointsAllowed = allowed;
    }

    public synchronized boolean getDuplicatesAllowed() {
        return d_duplicatePointsAllowed;
    }

    public synchronized void addListener(IListener listener) {
        // Removing first keeps a listener from being registered twice and moves a re-added one to
        // the end of the notification order.
        d_listeners.remove(listener);
        d_listeners.add(listener);
    }

    public synchronized void removeListener(IListener listener) {
        d_listeners.remove(listener);
    }

    public synchronized void reset() {
        d_history.clear();
        d_undoRedoStack.clear();
    }

    public synchronized Point3d getLastCommitted() {
        Point p = getLastCommittedPoint();
        return p != null ? p.p : null;
    }

    public synchronized Point getLastCommittedPoint() {
        if(!d_history.isEmpty()) {
            // The trailing temporary point is taken off so the point beneath it can be peeked,
            // then put back; for [A, B, T] with T uncommitted this returns B and leaves the
            // history unchanged.
            final Point temporary = !d_history.peekLast().committed
                ? d_history.removeLast()
                : null;
            final Point result = !d_history.isEmpty()
                ? d_history.peekLast()
                : null;
            if(temporary != null)
                d_history.addLast(temporary);
            return result;
        }
        return null;
    }

    public synchronized void mouseMoved(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
        if(recordPt == null)
            return;
        // Every move records an uncommitted, undragged preview that replaces the previous
        // temporary point; snapped is true when the snap found at least one target.
        addPoint(recordPt, !recordPt.snaps.isEmpty(), false, false);
    }

    public synchronized void mousePressed(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
        if(recordPt == null)
            return;
        // Only a left-button press commits, so a plain click commits once here.
        if(e.getButton() == MouseEvent.BUTTON1) {
            addPoint(recordPt, !recordPt.snaps.isEmpty(), true, false);
        }
    }

    public synchronized void mouseDragged(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
        if(recordPt == null)
            return;
        // While the left button drags beyond tolerance, each event only updates the uncommitted
        // preview, marked as dragged.
        if(tool.isDragging(MouseEvent.BUTTON1) && tool.aboveTolerance(0)) {
            addPoint(recordPt, !recordPt.snaps.isEmpty(), false, true);
        }
    }

    public synchronized void mouseReleased(CursorTool tool, MouseEvent e, SnapInfo recordPt) {
        if(recordPt == null)
            return;
        if(e.getButton() == MouseEvent.BUTTON1) {
            // The release commits a second point only after a real drag, so a click without
            // movement is not recorded twice.
            if(tool.dragAboveTolerance(0)) {
                addPoint(recordPt, !recordPt.snaps.isEmpty(), true, true);
            }
        }
    }

    public synchronized void mouseExited(MouseEvent e) {
        for(IListener listener : d_listeners) {
            listener.mouseLost(MouseHistory.this);
        }
    }

    // finalize all points, so that invoking addPoint
    // will always commit, unless another temp point is added
    public synchronized void finalizePoints() {
        // After the temporary point is dropped, the new last point is marked committed, so the
        // next addPoint has no preview to replace and always appends.
        if(!d_history.isEmpty() && !d_history.peekLast().committed) {
            d_history.removeLast();
            if(!d_history.isEmpty())
                d_history.peekLast().committed = true;
        }
    }

    public synchronized void addPoint(SnapInfo recordPt, boolean commit) {
        addPoint(recordPt, true, commit, false);
    }

    /**
     * Not synchronized itself; every caller shown holds the lock. A snap with an empty constrained
     * collection is ignored. The duplicate check compares the previous location with
     * Point3d.equals, which is exact, not the epsilon rule of Point.equals.
     */
    protected void addPoint(SnapInfo p, boolean snapped, boolean commit, boolean dragged) {
        // do not add end point if it is only axis constrained
        if(p != null && !p.constrained.isEmpty()) {
            // handle temporary points
            if(!d_history.isEmpty() && !d_history.peekLast().committed)
                d_history.removeLast();
            // add the point if not duplicate or duplicates allowed
            if(d_history.isEmpty()
            || d_duplicatePointsAllowed
            || !d_history.peekLast().p.equals(p.getFinalSnapLocation())) {
                // The argument order differs here: Point takes dragged before commit.
                Point point = new Point(p, snapped, dragged, commit);
                d_history.addLast(point);
                // A new commit starts a fresh branch of history, so earlier undos can no longer be
                // redone.
                if(point.committed)
                    d_undoRedoStack.clear();
                for(IListener listener : d_listeners) {
                    listener.pointAdded(MouseHistory.this, point);
                }
            }
        }
    }

    public synchronized int size() { return d_history.size(); }
    public synchronized int committedSize() {
        // For [A, B, T] with only T uncommitted this gives 2; an empty history gives 0.
        return !d_history.isEmpty() && !d_history.getLast().committed
            ? d_history.size() - 1 // do not count the temporary trailing point as committed
            : d_history.size();
    }

    // if final point is not committed, it is the "temporary" point
    public synchronized Deque<Point> getHistory() {
        return d_history;
    }

    public synchronized Collection<Point> getCommittedHistory() {
        return Collections.unmodifiableCollection(
                theUtil.filter(d_history, p -> p.committed));
    }

    // all points, including temporary
    public synchronized List<Point3d> getAllPoints() {
        // Builds a new list, so callers can change it without touching the history.
        List<Point3d> points = new ArrayList<>(d_history.size());
        for(Point p : d_history)
            points.add(p.p);
        return points;
    }

    // precondition:
    //      the mouse history does not end with more than one uncommitted point
    //      (bug in interactions if it is in that state)
    public synchronized List<Point3d> getCommittedPoints() {
        List<Point3d> points = new ArrayList<>(d_history.size());
        for(Point p : d_history)
            if(p.committed)
                points.add(p.p);
        return points;
    }

    public synchronized Point3d getTemporaryPoint() {
        return !d_history.isEmpty() && !d_history.getLast().committed
            ? d_history.getLast().p
            : null;
    }

    /**
     * Any trailing temporary point stays in place; only the last committed point is moved to the
     * redo stack.
     */
    public synchronized void undo() {
        if(!isUndoAvailable()) {
            assert(false);
            return;
        }
        Point p = getLastCommittedPoint();
        d_undoRedoStack.push(p);
        // no matter what, last point must be part of history
        d_history.removeLastOccurrence(p);
        d_listeners.forEach((listener) -> {
            listener.pointAdded(MouseHistory.this, p);
        });
    }

    public synchronized boolean isUndoAvailable() {
        return getLastCommittedPoint() != null;
    }

    public synchronized void redo() {
        if(!isRedoAvailable()) {
            assert(false);
            return;
        }
        Point pTransientPreview = null;
        if(!d_history.isEmpty() && !d_history.peekLast().committed) {
            // remove transient preview
            pTransientPreview = d_history.removeLast();
        }
        Point p = d_undoRedoStack.pop();
        d_history.addLast(p);
        if(pTransientPreview != null)
            d_history.addLast(pTransientPreview);
        // Listeners are notified through pointAdded even though redo restores a point rather than
        // adding a new one.
        d_listeners.forEach((listener) -> {
            listener.pointAdded(MouseHistory.this, p);
        });
    }

    public synchronized boolean isRedoAvailable() {
        // Peeking an empty ArrayDeque gives null, so this is false once the stack is drained.
        return d_undoRedoStack.peek() != null;
    }
}
