package melvotra.scene3d.manip;

/**
 * A HandleMgr listener.
 */
public interface IHandleListener {

    /**
     * This is called on the thread that fired the event. HandleMgr holds listeners weakly, so the
     * caller must keep its own reference.
     */
    public void handleChanged(HandleEvent evt);

}
