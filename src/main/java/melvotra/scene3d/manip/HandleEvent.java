package melvotra.scene3d.manip;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.node.IGeomNode;

/**
 * Event describing the status of a {@link HandleMgr} manipulation operation.
 */
public class HandleEvent {

    /**
     * Listeners switch on this type. Only MOD_ENDED and SOURCE_REMOVED carry a commit flag and a
     * new node.
     */
    public enum Type {

        /** 
         * Event fired when a manipulation operation starts.
         */
        MOD_STARTED,

        /** 
         * Event fired when a manipulation operation ends.
         */
        MOD_ENDED,

        /** 
         * Event fired when handles are modified to match the drawn object but no node edit has taken place.
         */
        HANDLES_MODIFIED,

        /** 
         * Event fired when the source object is changed.
         */
        SOURCE_CHANGED,

        /** 
         * Event fired when a source object is removed.
         */
        SOURCE_REMOVED,

        /**
         * Event fired when the active manipulation handle changes.
         */
        ACTIVE_HANDLE_CHANGED
    }

    public static HandleEvent modStarted(HandleMgr src) {
        return new HandleEvent(src, Type.MOD_STARTED, false, null);
    }

    public static HandleEvent handlesModified(HandleMgr src) {
        return new HandleEvent(src, Type.HANDLES_MODIFIED, false, null);
    }

    /**
     * committed tells whether the edit should be applied. newGeom may be null when the handle
     * produced no geometry.
     */
    public static HandleEvent modEnded(HandleMgr src, boolean committed, IGeomNode newGeom) {
        return new HandleEvent(src, Type.MOD_ENDED, committed, newGeom);
    }

    public static HandleEvent sourceChanged(HandleMgr src, IMutableGeomSrc oldSource) {
        return new HandleEvent(src, Type.SOURCE_CHANGED, false, null);
    }

    public static HandleEvent sourceRemoved(HandleMgr src, boolean committed, IGeomNode newGeom) {
        return new HandleEvent(src, Type.SOURCE_REMOVED, committed, newGeom);
    }

    public static HandleEvent activeHandleChanged(HandleMgr src, IHandle oldHandle) {
        return new HandleEvent(src, Type.ACTIVE_HANDLE_CHANGED, false, null);
    }

    private final HandleMgr d_mgr;
    private final Type d_type;
    private final boolean d_committed;
    private final IGeomNode d_newNode;

    /**
     * Instances are made only through the factory methods. Types other than MOD_ENDED and
     * SOURCE_REMOVED always get false and null.
     */
    private HandleEvent(HandleMgr mgr, Type type, boolean committed, IGeomNode newNode) {
        d_mgr = mgr;
        d_type = type;
        d_committed = committed;
        d_newNode = newNode;
    }

    public HandleMgr getSource() {
        return d_mgr;
    }

    public Type getType() {
        return d_type;
    }

    public boolean isCommitted() {
        return d_committed;
    }

    /**
     * This is null for every type except MOD_ENDED and SOURCE_REMOVED, and it can be null for
     * those too.
     */
    public IGeomNode getNewNode() {
        return d_newNode;
    }

}
