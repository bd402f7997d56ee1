package melvotra.gui.framework;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Stack;

import melvotra.Intl;
import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.util.MajorMinorBoundedStack;
import melvotra.util.PropValue;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

/**A re-usable implementation of an Undo framework.
 *<p>
 * The usage has two parts:<ul>
 * <li>designing a part of application state that is manipulate-able enough to define an inversible representation</li>
 * <li>using the Undo framework to accumulate this data structure in response to commands</li></ul>
 *<p>
 * The application state is read and modified through an {@link ICallback}:<ul>
 *  <li>a few non-mutators
            - getParent
            - indexOf
            - getName
            - contains
            - canAdd
            - getWithDetails
            - getUndoOpPropRestore
            - getRestoreObj</li>
 *  <li>a few mutators
            - removeAll
            - addAll
            - restoreFrom
            - set</li></ul>
 */
public class UndoFramework<MedT extends Mediator, ObjT extends IDomainObject<MedT>, GroupT extends ObjT> {

    /// The source and ID of the change events fired when the undo/redo state changes.
    public static class UndoStatus {
    }
    public static final UndoStatus UNDO_STATUS = new UndoStatus();
    public static final Object UNDO_REDO = "Undo.UNDO_REDO";/*ID*/

    /// Debugging concerns.
    private static boolean DEBUG_PRINT = theUtil.testSystemProp("Undo.debug");
    /**
     * position is the entry count of the current op when a beginUndo began; recording false drops
     * entries pushed while that level is the innermost.
     */
    private record Marker(int position, boolean recording) {}

    ///An implementation-specific lock object for assuring exclusive access during an undo/redo.
    public interface IWriteLock {
        void close();
    }

    ///Our stacks and accumulating operation book-keeping
    private final MajorMinorBoundedStack<CompositeUndo> STACK_UNDO = new MajorMinorBoundedStack<>(1, 1, UndoOp::isMajor);
    private final MajorMinorBoundedStack<CompositeUndo> STACK_REDO = new MajorMinorBoundedStack<>(1, 1, UndoOp::isMajor);
    private CompositeUndo CURRENT_OP = null;
    private final Stack<Marker> CURRENT_OP_MARKERS = new Stack<>();
    /**
     * False after breakChain inside an op; stays false until the outermost endUndo, so nested
     * begins create no new op.
     */
    private boolean ACCEPTING = true;
    private final ICallback<MedT, ObjT, GroupT> d_callback;


    /**
     * Access to the application state that the undo operations read and modify.
     */
    public interface ICallback<MedT extends Mediator, ObjT extends IDomainObject<MedT>, GroupT extends ObjT> {

        IWriteLock lockWrites(MedT md);

        Class<GroupT> getGroupType();

        Class<ObjT> getObjType();

        ObjT getSelection(MedT md);

        Object getParent(MedT md, Object child);

        int indexOf(MedT md, GroupT within, ObjT elem);

        void removeAll(GroupT group, Collection<? extends ObjT> objs);

        /** The given position is just a recommendation. */
        void addAll(GroupT group, Collection<? extends ObjT> objs, OptionalInt index);

        boolean contains(GroupT group, ObjT obj);

        boolean canAdd(GroupT grp, ObjT obj);

        String getName(ObjT obj);

        Object getRestoreObj(ObjT obj);

        void restoreFrom(ObjT obj, Object momento);

        <T> PropValue<T> getWithDetails(ObjT obj, TypedProp<T> prop);

        <T> void set(ObjT obj, TypedProp<T> prop, T val);

        /** An empty Optional means the properties cannot be restored. */
        Optional<UndoOp> getUndoOpPropRestore(ObjT obj, Collection<? extends TypedProp<?>> prop);
    }

    public UndoFramework(ICallback<MedT, ObjT, GroupT> callback) {
        d_callback = callback;
    }

    public MajorMinorBoundedStack<CompositeUndo> getUndoStack() {
        return STACK_UNDO;
    }
    public MajorMinorBoundedStack<CompositeUndo> getRedoStack() {
        return STACK_REDO;
    }

    public boolean canUndo() {
        return STACK_UNDO.size() > 0;
    }
    public String getUndoName(boolean prefix) {
        if( !canUndo() ) return Intl.intl("Undo");
        String actionName = STACK_UNDO.peek().getName();
        return prefix ? String.format(Intl.intl("Undo %s"), actionName) : actionName;
    }
    public boolean canRedo() {
        return STACK_REDO.size() > 0;
    }
    public String getRedoName(boolean prefix) {
        if( !canRedo() ) return Intl.intl("Redo");
        String actionName = STACK_REDO.peek().getName();
        return prefix ? String.format(Intl.intl("Redo %s"), actionName) : actionName;
    }

    protected void fireChangeEvt(MedT md) {
        md.getEvents().changed(UNDO_STATUS, UNDO_REDO);
    }

    private static class WriteLock implements AutoCloseable {

        private final IWriteLock d_base;

        private WriteLock(IWriteLock base) {
            d_base = base;
        }

        @Override
        public void close() {
            // Wrapped as AutoCloseable so try-with-resources releases the lock even if perform
            // throws.
            d_base.close();
        }
    }

    public interface UndoOp {
        UndoOp perform();
        boolean isMajor();
    }

    /**
     * Wraps the callback's write lock so it can be used with try-with-resources.
     */
    private WriteLock lockWrite(MedT md) {
        return new WriteLock(d_callback.lockWrites(md));
    }

    ///////////////////////////////
    /// MAIN UNDO APIS
    ////////////////////////////////////

    public void undo(MedT md) {
        try( var lock = lockWrite(md) ) {
            // The check runs under the lock, so a concurrent change cannot empty the stack between
            // check and pop.
            if( !canUndo() ) return;
            UndoOp undoTo = STACK_UNDO.pop();
            // perform returns the inverse; stack entries are CompositeUndo, whose perform returns
            // a CompositeUndo, so the cast holds.
            UndoOp currentState = undoTo.perform();
            STACK_REDO.push((CompositeUndo)currentState);
            fireChangeEvt(md);
        }
    }

    /** Undoes operations until op has been undone or nothing is left to undo.
     * @param op an operation to undo through
     */
    public void undoThrough(MedT md, UndoOp op) {
        try( var lock = lockWrite(md) ) {
            UndoOp lastUndone = null;
            // Compared by identity; if op is not on the undo stack, everything is undone. The
            // event fires even when nothing was undone.
            while( canUndo() && lastUndone != op ) {
                lastUndone = STACK_UNDO.pop();
                UndoOp currentState = lastUndone.perform();
                STACK_REDO.push((CompositeUndo)currentState);
            }
            fireChangeEvt(md);
        }
    }

    public void redo(MedT md) {
        try( var lock = lockWrite(md) ) {
            if( !canRedo() ) return;
            UndoOp redoTo = STACK_REDO.pop();
            UndoOp currentState = redoTo.perform();
            STACK_UNDO.push((CompositeUndo)currentState);
            fireChangeEvt(md);
        }
    }

    /** Redoes operations until op has been redone or nothing is left to redo.
     * @param op an operation to redo-through
     */
    public void redoThrough(MedT md, UndoOp op) {
        try( var lock = lockWrite(md) ) {
            UndoOp lastRedone = null;
            while( canRedo() && lastRedone != op ) {
                lastRedone = STACK_REDO.pop();
                UndoOp currentState = lastRedone.perform();
                STACK_UNDO.push((CompositeUndo)currentState);
            }
            fireChangeEvt(md);
        }
    }

    //////////////////////////
    //// Pushing a new operation; a major one discards the redo history
    //////////////////////////////

    private void pushNewOp(CompositeUndo op) {
        STACK_UNDO.push(op);
        // Only a major op clears the redo history; a minor one such as a selection restore leaves
        // redo available.
        if( op.isMajor() ) STACK_REDO.clear();
    }

    /**
     * Stops accepting entries for the current operation and discards all undo and redo history.
     */
    public void breakChain(MedT md) {
        // With no open op, ACCEPTING is left as is; clearing CURRENT_OP makes every later push in
        // this nest a no-op.
        if( canAccept() ) ACCEPTING = false;
        STACK_UNDO.clear();
        STACK_REDO.clear();
        CURRENT_OP = null;
        fireChangeEvt(md);
    }

    private void print(String s) {
        if( !DEBUG_PRINT ) return;
        int level = CURRENT_OP_MARKERS.size();
        // Indents debug output by nesting depth.
        for(int i=0; i<level; i++) System.out.print(" ");
        System.out.println(s);
    }

    private boolean canAccept() {
        return (ACCEPTING && CURRENT_OP != null);
    }
    public boolean accepting() {
        // CURRENT_OP is non-null only while markers exist, so the short-circuit keeps peek from
        // hitting an empty stack.
        return (ACCEPTING && CURRENT_OP != null && CURRENT_OP_MARKERS.peek().recording);
    }

    public void pushEntry(MedT md, UndoOp op) {
        if( !accepting() ) return;

        print("pushEntry: "  + op.toString());
        CURRENT_OP.insertEntry(op);
    }

    public void clearCurrentOp() {
        // Discards the entries without performing them, unlike a rollback, and ignores the
        // recording flag.
        if( !canAccept() ) return;

        CURRENT_OP.clear();
    }

    public void beginUndo(String actionName) {
        beginUndo(actionName, true);
    }
    public void beginUndo(String actionName, boolean record/*false => ignore all undo stuff*/) {
        // Only the outermost begin creates the op; nested begins just record a rollback point.
        if( CURRENT_OP == null && ACCEPTING ) {
            CURRENT_OP = new CompositeUndo(actionName);
        }
        // Zero when no op exists, which only happens while not accepting.
        int marker = CURRENT_OP == null ? 0 : CURRENT_OP.marker();
        CURRENT_OP_MARKERS.push(new Marker(marker, record));
        if( canAccept() ) print("begin()");
    }
    public void endUndo(MedT md) {
        endUndo(md, true);
    }
    public void endUndo(MedT md, boolean keepLast) {/*false => rollback end-op*/
        // An endUndo without a matching beginUndo throws EmptyStackException.
        Marker lastMarker = CURRENT_OP_MARKERS.pop();
        // ACCEPTING is restored at the outermost end, after a breakChain too.
        if( CURRENT_OP_MARKERS.isEmpty() ) ACCEPTING = true;
        if( !canAccept() ) return;

        print("end()");
        if( keepLast );/*no-op*/
        else {
            try( var lock = lockWrite(md) ) {
                // Rolls back only the entries recorded since the matching beginUndo, under the
                // write lock.
                CURRENT_OP.cancel(lastMarker.position);
            }
        }
        if( CURRENT_OP_MARKERS.isEmpty() ) {
            CompositeUndo op = CURRENT_OP;
            CURRENT_OP = null;
            // An op with no entries is neither pushed nor announced.
            if( !op.isEmpty() ) {
                op.complete();
                pushNewOp(op);
                fireChangeEvt(md);
            }
        }
    }

    ////////////////////////////////////
    /// MAIN PUSH APIS
    //////////////////////////////

    // A delete
    public void pushEntry_delete(MedT md, GroupT parent, Collection<? extends ObjT> objs) {
        if( !accepting() ) return;
        pushEntry(md, new DelOp(parent, objs));
    }
    public void pushEntry_delete(MedT md, GroupT parent, ObjT...objs) {
        if( !accepting() ) return;
        pushEntry_delete(md, parent, Arrays.asList(objs));
    }
    // An add
    public void pushEntry_add(MedT md, ObjT... objs) {
        if( !accepting() ) return;
        pushEntry_add(md, Arrays.asList(objs));
    }
    public void pushEntry_add(MedT md, Collection<? extends ObjT> objs) {
        if( !accepting() ) return;

        // The parent is looked up at push time; a child whose parent is not a GroupT gets no
        // entry.
        for( ObjT child : objs ) {
            Object parent = d_callback.getParent(md, child);
            if( d_callback.getGroupType().isInstance(parent) ) {
                GroupT cparent = (GroupT)parent;
                pushEntry(md, new AddOp(cparent, List.of(child)));
            }
        }
    }
    public void pushEntry_insert(MedT md, ObjT obj) {
        if( !accepting() ) return;

        Object parent = d_callback.getParent(md, obj);
        if( d_callback.getGroupType().isInstance(parent) ) {
            GroupT cparent = (GroupT) parent;
            // The index is read at push time and reused whenever the entry is performed.
            pushEntry(md, new InsertOp(cparent, List.of(obj), d_callback.indexOf(md, cparent, obj)));
        }
    }
    public void pushEntry_deletePreserveIx(MedT md, GroupT parent, ObjT obj, int ix) {
        if( !accepting() ) return;
        // InsertOp toggles, so performing this entry re-inserts obj at ix while it is absent from
        // parent.
        pushEntry(md, new InsertOp(parent, List.of(obj), ix));
    }

    // A full restore
    public void pushEntry_restore(MedT md, Collection<? extends ObjT> objs) {
        if( !accepting() ) return;
        for( ObjT obj : objs ) pushEntry_restore(md, obj);
    }

    public UndoOp getRestoreAll(MedT md, ObjT obj) {
        RestoreOp entry;
        // The restore is major unless obj is the current selection.
        entry = new RestoreOp(obj, d_callback.getRestoreObj(obj), isMajorRestore(md, obj));
        return entry;
    }
    public UndoOp getRestoreAll(MedT md, ObjT obj, Object momento) {
        RestoreOp entry;
        entry = new RestoreOp(obj, momento, isMajorRestore(md, obj));
        return entry;
    }

    public UndoOp getRestoreProp(MedT md, ObjT obj, Collection<? extends TypedProp<?>> props) {
        // Empty gives a minor no-op, one prop is returned unwrapped, and several are grouped under
        // an empty name.
        if( props.isEmpty() )
            return MINOR_EMPTY_OP;
        else if( props.size() == 1 )
            return newPropRestoreOp(props.iterator().next(), obj);
        else {
            final CompositeUndo result = new CompositeUndo("");
            for( TypedProp<?> prop : props )
                result.insertEntry(newPropRestoreOp(prop, obj));
            return result;
        }
    }

    public void pushEntry_restore(MedT md, ObjT obj) {
        if( !accepting() ) return;
        pushEntry(md, getRestoreAll(md, obj));
    }
    public void pushEntry_restore(MedT md, ObjT obj, Object momento) {
        if( !accepting() ) return;
        pushEntry(md, getRestoreAll(md, obj, momento));
    }

    public void pushEntry_propRestore(MedT md, ObjT obj, TypedProp<?> prop) {
        pushEntry_propRestore(md, obj, List.of(prop));
    }

    public void pushEntry_propRestore(MedT md, ObjT obj, Collection<? extends TypedProp<?>> props) {
        if( !accepting() ) return;

        // no restore op available: the history can no longer be kept
        UndoOp entry = d_callback.getUndoOpPropRestore(obj, props).orElse(null);
        if( entry == null ) {
            breakChain(md);
            return;
        }
        // Both major and minor EmptyOp are skipped here.
        if( entry instanceof EmptyOp);/*Cannot change anything so keep the chain*/
        else pushEntry(md, entry);
    }

    /**
     * Pushes a minor restore of the current selection.
     * @param md mediator
     */
    public void pushEntry_restoreSelection(MedT md) {
        if( !accepting() ) return;
        ObjT sel = d_callback.getSelection(md);
        // Recorded as minor so that it never clears the redo history.
        pushEntry(md, new RestoreOp(sel, d_callback.getRestoreObj(sel), false));
    }

    private boolean isMajorRestore(MedT md, ObjT obj) {
        assert md != null;
        // Identity comparison with the selection.
        return obj != d_callback.getSelection(md);
    }

    public CompositeUndo lastMajorUndo() {
        // Scans from the last list element backwards; returns null if no op is major.
        List<CompositeUndo> ops = STACK_UNDO.toList();
        for( int i=ops.size()-1; i>=0; i-- ) {
            final CompositeUndo op = ops.get(i);
            if( op.isMajor() ) return op;
        }
        return null;
    }

    public CompositeUndo lastMajorRedo() {
        List<CompositeUndo> ops = STACK_REDO.toList();
        for( int i=ops.size()-1; i>=0; i-- ) {
            final CompositeUndo op = ops.get(i);
            if( op.isMajor() ) return op;
        }
        return null;
    }

    ///////////////////////////////
    /// UNDO ENTRY IMPLEMENTATIONS
    ////////////////////////////////////

    /**
     * Adds objects to a group; its inverse is a {@link DelOp}.
     */
    public class AddOp implements UndoOp {

        private final GroupT d_addTo;
        private final Collection<? extends ObjT> d_objs;

        public AddOp(GroupT addTo, Collection<? extends ObjT> objs) {
            d_addTo = addTo;
            d_objs = objs;
        }

        public UndoOp perform() {
            // The inverse is built before the add and holds the same collection.
            UndoOp undo =  new DelOp(d_addTo, d_objs);

            d_callback.addAll(d_addTo, d_objs, OptionalInt.empty());
            return undo;
        }

        public boolean isMajor() {
            return true;
        }

        public String toString() {
            String str = getClass().getName();
            if( d_addTo != null )
                str += " [addTo=" + d_callback.getName(d_addTo);
            if( d_objs != null )
                str += ",|objs|=" + d_objs.size() + "]";
            return str;
        }
    }

    public class InsertOp implements UndoOp {

        private final GroupT d_parent;
        //A single object is stored unwrapped, several as the collection.
        private final Object d_objects;
        private final int d_ix;/* position to insert at */

        public InsertOp(GroupT parent, Collection<? extends ObjT> objs, int ix) {
            assert objs.stream().allMatch(o -> d_callback.canAdd(parent, o));
            d_parent = parent;
            // A single object is unwrapped; getObjs rewraps it as a one-element list.
            d_objects = objs.size() == 1 ? objs.iterator().next() : objs;
            d_ix = ix;
        }

        protected Collection<? extends ObjT> getObjs() {
            return d_objects instanceof Collection ? (Collection<ObjT>)d_objects
                    : Collections.singletonList((ObjT)d_objects);
        }

        public UndoOp perform() {
            // Self-inverse: the same parent, objects and index toggle back.
            UndoOp undo = new InsertOp(d_parent, getObjs(), d_ix);
            Collection<? extends ObjT> objs = getObjs();
            // An empty collection changes nothing.
            if( objs.isEmpty() ) return undo;
            ObjT first = objs.iterator().next();
            // Only the first object is checked; all objects are treated as present or absent
            // together.
            if( d_callback.contains(d_parent, first) ) {
                d_callback.removeAll(d_parent, objs);
            }
            else {
                // For positionable objects that need a position upon creation.
                d_callback.addAll(d_parent, objs, OptionalInt.of(d_ix));
            }
            return undo;
        }

        public boolean isMajor() {
            return true;
        }
    }

    public class DelOp implements  UndoOp {

        private final GroupT d_delFrom;
        /**
         * Objs to delete.
         */
        private final Collection<? extends ObjT> d_objs;

        /**
         * Constructor.
         * @param delFrom group to delete from
         * @param objs objs to delete
         */
        public DelOp(GroupT delFrom, Collection<? extends ObjT> objs) {
            assert(objs != null && delFrom != null);
            d_delFrom = delFrom;
            d_objs = objs;
        }

        /**
         * Remove a set of objs from the group they were added to and create
         * an op that adds them back.
         * @return UndoOp
         */
        public UndoOp perform( ) {
            d_callback.removeAll(d_delFrom, d_objs);

            return new AddOp(d_delFrom, d_objs);
        }

        /**
         * Yes.
         * @return boolean
         */
        @Override
        public boolean isMajor() {
            return true;
        }



        /**
         * Get local state for debugging.
         * @return String
         */
        @Override
        public String toString() {
            String str = getClass().getName();
            if( d_delFrom != null )
                str += " [delFrom=" + d_callback.getName(d_delFrom);
            if(d_objs != null)
                str += ",|objs|=" + d_objs.size() + "]";
            return str;
        }
    }

    ///// Undo Entry: XXXRestoreOp's
    /////
    //////////////// momentos && helpers

    public class RestoreOp implements UndoOp {

        private final ObjT d_obj;
        private final Object d_momento;
        private final boolean d_isMajor;

        public RestoreOp(ObjT obj, Object momento, boolean isMajor) {
            d_obj = obj; d_momento = momento; d_isMajor=isMajor;
        }

        public ObjT getObj() {
            return d_obj;
        }

        public Object getMomento() {
            return d_momento;
        }

        @Override
        public RestoreOp perform() {
            // The current state is captured before restoring, and the inverse keeps the same
            // majorness.
            RestoreOp undo = new RestoreOp(d_obj, d_callback.getRestoreObj(d_obj), d_isMajor);

            d_callback.restoreFrom(d_obj, d_momento);
            return undo;
        }

        @Override
        public boolean isMajor() {
            return d_isMajor;
        }

        @Override
        public String toString() {
            return getClass().getName() + "[obj=" + d_obj.getClass().getName() + ",momento=" + d_momento.getClass().getName() + "]";
        }
    }

    public static final UndoOp MAJOR_EMPTY_OP = new EmptyOp(true);
    public static final UndoOp MINOR_EMPTY_OP = new EmptyOp(false);

    public <PropT> UndoOp newPropRestoreOp(TypedProp<PropT> prop, ObjT ce) {
        final PropValue<PropT> val = d_callback.getWithDetails(ce, prop);
        assert val.isSupported() : String.format(
                "Attempted to get unsupported property, %s, from a %s. %s should only be used when the object locally supports the property.",
                prop.key.toString(), ce.getClass().getSimpleName(), PropRestoreOp.class.getSimpleName());
        assert val.isUniform() : String.format(
                "Property, %s, was non-uniform when retrieved from a %s. %s should only be used when the object locally supports the property.",
                prop.key.toString(), ce.getClass().getSimpleName(), PropRestoreOp.class.getSimpleName());
        // Asserts run only with assertions enabled; with no value present, nothing is restored and
        // the op still counts as major.
        return val.isPresent() ? new PropRestoreOp<PropT>(prop, ce, val.get())
                               : MAJOR_EMPTY_OP; /*No value to restore */
    }

    /**
     * An undo op that restores a single property of an object to a saved value.
     */
    public class PropRestoreOp<PropT> implements UndoOp {

        private final TypedProp<PropT> d_prop;
        private final ObjT d_obj;
        private final PropT d_val;

        private PropRestoreOp(TypedProp<PropT> prop, ObjT ce, PropT val) {
            d_prop = prop; d_obj = ce; d_val = val;
        }

        @Override
        public UndoOp perform() {
            // Captured before set; if the property has no value now, the inverse is MAJOR_EMPTY_OP
            // and does nothing.
            UndoOp undo = newPropRestoreOp(d_prop, d_obj);
            d_callback.set(d_obj, d_prop, d_val);
            return undo;
        }

        @Override
        public boolean isMajor() {
            return true;
        }
    }

    /**
     * No-op. This is the inverse of any operation that only might create
     * an undo but it detects nothing was actually changed.
     */
    public static class EmptyOp implements UndoOp {
        private final boolean d_major;
        public EmptyOp(boolean major) { d_major=major; }
        /**
         * Self-inverse: performing it changes nothing and returns itself.
         */
        @Override public UndoOp perform() { return this; }
        @Override public boolean isMajor() { return d_major; } }
}
