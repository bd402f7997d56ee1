/*
 * Collects undo ops into one composite op, kept as a stack whose head is the newest entry. perform
 * runs entries newest-first and pushes each returned inverse, so the returned composite runs those
 * inverses oldest-first; isMajor holds if any entry is major.
 */
package melvotra.gui.framework;

import java.util.ArrayDeque;
import java.util.Iterator;

import melvotra.gui.framework.UndoFramework.UndoOp;

public class CompositeUndo implements UndoOp  {

    private ArrayDeque<UndoOp> d_undoStack = new ArrayDeque<>();
    private final String d_name;

    public CompositeUndo(String actionName) {
        d_name = actionName;
    }

    public String getName() {
        return d_name;
    }

    public int marker() {
        return d_undoStack.size();
    }

    public boolean isEmpty() {
        return d_undoStack.isEmpty();
    }

    public UndoOp collapse() {
        // With exactly one entry, that entry stands in for the whole composite.
        return d_undoStack.size() == 1 ? d_undoStack.peek() : this;
    }

    public void clear() {
        d_undoStack.clear();
    }

    public void insertEntry(UndoOp op) {
        d_undoStack.push(op);
    }

    public void cancelEntry() {
        d_undoStack.pop();
    }

    public void complete() {
        d_undoStack = new ArrayDeque<>(d_undoStack);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append("[");
        // Descending order lists entries oldest-first.
        for( Iterator<UndoOp> it = d_undoStack.descendingIterator(); it.hasNext(); ) {
            sb.append(it.next().toString());
            sb.append(",");
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public UndoOp perform() {
        CompositeUndo redo = new CompositeUndo(d_name);
        for( UndoOp op : d_undoStack )
            redo.insertEntry(op.perform());
        return redo;
    }

    @Override
    public boolean isMajor() {
        for( UndoOp op : d_undoStack ) {
            if( op.isMajor() ) return true;
        }
        return false;
    }

    /**
     * Performs and drops entries newer than a marker() value; e.g. marker 2 with five entries
     * performs the three newest, leaving two.
     */
    public void cancel(int marker) {
        while( d_undoStack.size() > marker ) {
            d_undoStack.pop().perform();
        }
    }
}
