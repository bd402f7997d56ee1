/*
 * Tracks the single selected mutable geometry source, generates its manipulation handles, caps
 * their number, and splits them into display groups that are registered for picking. As an event
 * observer, update() switches the source when selection, reset, add or remove events occur, and
 * regenerates handles when the source itself changes. A manipulation runs begin(), then any number
 * of manip() calls, then end() or removeSource(). In between, a clone of the source is displayed
 * and edited while the original is hidden, and it is restored on resolution. State changes are
 * reported to weakly held IHandleListeners as HandleEvents.
 */
package melvotra.scene3d.manip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IMutableGeomSrc;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.IDisplayMgr;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.picking.ConstraintUtil;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.TypedProps;

/**
 * Handles the details of modifying an {@link IMutableGeomSrc} geometry
 * object using an interactive handle.
 */
public class HandleMgr implements IEventObserver {

    /**
     * Application callbacks: register and unregister handle groups for searching, classify events,
     * refresh handle visibility, and query the current selection by type.
     */
    public interface IAppHook {
        public void addSearch(IDisplayableGeomSrc search);

        public void removeSearch(IDisplayableGeomSrc search);

        public boolean isResetEvent(Events events);

        public <T> boolean isSelectionEvent(IEventRecord<T> pevents);

        public void updateVisibilityIfNeeded(Events events, IDisplayMgr<HandleGroup> handleDispMgr);

        public <T> Set<T> getSelected(Class<T> type);
    }

    public static final Class<?> FILTER_TYPE = HandleGroup.class;

    private static final Logger LOGGER = Logger.getLogger(HandleMgr.class.getSimpleName());

    /**
     * Preference to set max handles that will be shown.  Default 50000.
     */
    public static final TypedProp<Integer> PREF_MAX_HANDLES = TypedProps.newProp("manip.maxHandles", 50000);

    /**
     * Preference to set seed to handle shuffling.  Default is 0.
     */
    public static final TypedProp<Long> PREF_MAX_HANDLES_SEED = TypedProps.newProp("manip.maxHandlesSeed", 0L);

    /**
     * Caps how many handles go into one HandleGroup; updateHandles clamps it to at least 1.
     */
    private static final TypedProp<Integer> PREF_MAX_HANDLES_PER_GROUP = TypedProps.newProp("manip.maxGroupHandles", 1000);

    private final TeciProps d_prefs;
    private final IDisplayMgr<Object> d_dispMgr;
    private final IDisplayMgr<HandleGroup> d_handleDispMgr;

    /**
     * The clone exists only between begin() and resolve() or removeSource(), and is the object
     * shown and edited in place of d_source.
     */
    private IMutableGeomSrc d_source;
    private IMutableGeomSrc d_sourceClone;

    /**
     * Replaced as a whole by updateSource, never mutated in place; it is empty whenever there is
     * no source.
     */
    private Set<IHandle> d_handles;
    private IHandle d_currHandle;
    /**
     * Non-null exactly while a manipulation is in progress; isModifying() tests this.
     */
    private HandleInfo d_handleInfo;
    /**
     * Set by manip() when the handle yields a new node, or by remove(); cleared by end() and
     * removeSource().
     */
    private boolean d_modified;
    private final List<HandleGroup> d_allGroups = new ArrayList<HandleGroup>();
    /**
     * Maps each displayed handle to its group and its index within that group. Identity keys keep
     * equal but distinct handle instances apart.
     */
    private final Map<IHandle, Pair<HandleGroup, Integer>> d_handleGroupMap = new IdentityHashMap<IHandle, Pair<HandleGroup, Integer>>();
    /**
     * Weak references, so registration does not keep a listener alive; cleared entries are pruned
     * lazily.
     */
    private final List<WeakReference<IHandleListener>> d_listeners;
    private final IAppHook d_hook;

    /**
     * lastLoc starts equal to origLoc and is advanced by each manip() call.
     */
    protected static class HandleInfo {
        public final IGeomNode oldGeom;
        public final Point3d origLoc;
        public final ISnapConstraint constraint;
        public Point3d lastLoc;

        public HandleInfo(IGeomNode oldGeom, Point3d origLoc, ISnapConstraint constraint) {
            this.oldGeom = oldGeom;
            this.origLoc = origLoc;
            this.constraint = constraint;
            this.lastLoc = origLoc;
        }
    }

    public HandleMgr(Events events, TeciProps prefs, IDisplayMgr<Object> dispMgr, IDisplayMgr<HandleGroup> handleDispMgr, IAppHook appHook) {
        d_hook = appHook;
        d_prefs = prefs;
        d_dispMgr = dispMgr;
        d_handleDispMgr = handleDispMgr;

        d_source = null;
        d_handles = Collections.emptySet();
        d_currHandle = null;
        d_handleInfo = null;
        d_modified = false;
        d_listeners = new ArrayList<WeakReference<IHandleListener>>();

        events.addObserver(this);
    }

    /**
     * Picks a new source only if exactly one selected object passes canModify; otherwise the
     * source becomes null (for example, two selected objects give setSource(null)). If the source
     * did not change, handles are regenerated only when the current source itself reports a
     * change.
     */
    @Override
    public void update(Events events) {
        boolean srcChanged = false;

        final IEventRecord<IMutableGeomSrc> pevts = events.getEvents(IMutableGeomSrc.class);
        if (d_hook.isResetEvent(events) || pevts.hasAddedObjs() || pevts.hasRemovedObjs() || d_hook.isSelectionEvent(pevts)) {
            IMutableGeomSrc newSrc = null;
            Set<IMutableGeomSrc> selGeoms = d_hook.getSelected(IMutableGeomSrc.class);
            if (selGeoms.size() == 1) {
                IMutableGeomSrc selObj = selGeoms.iterator().next();
                if (canModify(selObj)) {
                    newSrc = selObj;
                }
            }
            srcChanged = setSource(newSrc);
        }
        d_hook.updateVisibilityIfNeeded(events, d_handleDispMgr);

        if (!srcChanged && getCurrentSourceObj() != null) {
            IMutableGeomSrc source = getCurrentSourceObj();
            // Events are looked up by the source's runtime class, not by IMutableGeomSrc.
            IEventRecord<? extends IMutableGeomSrc> sevents = events.getEvents(source.getClass());
            if (sevents.isChanged(source)) { // added, reset and selection events are handled above
                updateSource(source);
            }
        }
    }

    /**
     * Identity comparison means the same listener is never registered twice; cleared references
     * are dropped while scanning.
     */
    public void addListener(IHandleListener listener) {
        for (Iterator<WeakReference<IHandleListener>> it = d_listeners.iterator(); it.hasNext();) {
            IHandleListener l = it.next().get();
            if (l == null) {
                it.remove();
            } else if (l == listener) {
                return;
            }
        }
        d_listeners.add(new WeakReference<IHandleListener>(listener));
    }

    public void removeListener(IHandleListener listener) {
        for (Iterator<WeakReference<IHandleListener>> it = d_listeners.iterator(); it.hasNext();) {
            IHandleListener l = it.next().get();
            if (l == null) {
                it.remove();
            } else if (l == listener) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Returns a snapshot array, so fireEvent iterates safely even if a listener adds or removes
     * listeners during notification.
     */
    public IHandleListener[] getListeners() {
        List<IHandleListener> listeners = new ArrayList<IHandleListener>(d_listeners.size());
        for (WeakReference<IHandleListener> l : d_listeners) {
            IHandleListener list = l.get();
            if (list != null) {
                listeners.add(list);
            }
        }
        return listeners.toArray(new IHandleListener[listeners.size()]);
    }

    protected void fireEvent(HandleEvent evt) {
        for (IHandleListener listener : getListeners()) {
            listener.handleChanged(evt);
        }
    }

    public IDisplayMgr<Object> getDisplayMgr() {
        return d_dispMgr;
    }

    public IMutableGeomSrc getCurrentSourceObj() {
        return d_source;
    }

    public IHandle getSelectedHandle() {
        return d_currHandle;
    }

    /**
     * Sets the source object to the given object.
     * 
     * @param src New source object, may be null.
     * @return True if changed, false otherwise.
     */
    public boolean setSource(IMutableGeomSrc src) {
        // Identity check; re-setting the same source neither regenerates handles nor fires an
        // event.
        if (d_source == src) {
            return false;
        }
        final IMutableGeomSrc oldSrc = d_source;
        d_source = src;
        // Handles are rebuilt before the event fires, so listeners already see the new handle set.
        updateSource(src);
        fireEvent(HandleEvent.sourceChanged(this, oldSrc));
        return true;
    }

    /**
     * Updates the manip handles for a given source, if available.
     * @param source new source, may be null.
     */
    public void updateSource(IMutableGeomSrc source) {
        // Captured before anything is reset; while manipulating, the existing current-handle
        // instance is reused so that its begin state survives regeneration.
        final boolean maintainCurrHandle = isModifying();
        d_handles = Collections.emptySet();
        final IHandle[] newHandle = new IHandle[] { null };
        if (source != null) {
            final IHandle[] searchHandle = new IHandle[] { d_currHandle };
            final List<IHandle> handles = new ArrayList<IHandle>();

            // The first generated handle equal to the current one is set aside rather than listed;
            // clearing searchHandle keeps later equal handles as ordinary entries.
            source.getGeom().generateManipHandles(handle -> {
                if (handle.equals(searchHandle[0])) {
                    if (maintainCurrHandle) {
                        handle = searchHandle[0];
                    }
                    newHandle[0] = handle;
                    searchHandle[0] = null;
                } else {
                    handles.add(handle);
                }
            });

            List<IHandle> fHandles = handles;
            // Negative preference values count as zero. The shuffle is seeded from a preference,
            // so the same seed and generation order keep the same subset. Example: 120 handles and
            // a limit of 50 give 50 random handles.
            int maxHandles = Math.max(0, d_prefs.getSystemOverLocal(PREF_MAX_HANDLES));
            if (maxHandles < handles.size()) {
                if (maxHandles == 0) {
                    fHandles = new ArrayList<IHandle>();
                } else {
                    Random r = new Random(d_prefs.getSystemOverLocal(PREF_MAX_HANDLES_SEED));
                    Collections.shuffle(handles, r);
                    List<IHandle> trimmedHandles = new ArrayList<IHandle>(handles.subList(0, maxHandles));
                    fHandles = trimmedHandles;
                }
            }

            // The matched current handle is appended after trimming, so it is never dropped; in
            // the example above the set ends with 51 handles.
            if (newHandle[0] != null) {
                fHandles.add(newHandle[0]);
            }
            
            d_handles = new LinkedIdentityHashSet<IHandle>(fHandles);
        }
        updateHandles();
        fireEvent(HandleEvent.handlesModified(this));
        // If a manipulation is running and its handle is no longer generated, the manipulation
        // ends uncommitted before the selection is cleared.
        if (d_currHandle != newHandle[0]) {
            if (maintainCurrHandle && newHandle[0] == null) {
                LOGGER.log(Level.WARNING, "Lost current manip handle");
                end(false);
            }
            setSelectedHandle(newHandle[0]);
        }
    }

    /**
     * Tears down all previous groups and their search registrations, then chunks the handles in
     * set order. Example: 2500 handles with 1000 per group give ceil(2.5)=3 groups of 1000, 1000
     * and 500.
     */
    protected void updateHandles() {
        if (!d_allGroups.isEmpty()) {
            d_handleDispMgr.removeDisplays(d_allGroups);
            for (HandleGroup p : d_allGroups) {
                d_hook.removeSearch(p);
            }
            d_allGroups.clear();
            d_handleGroupMap.clear();
        }

        List<IHandle> handles = new ArrayList<IHandle>(getCurrentHandles());
        if (!handles.isEmpty()) {
            int maxHandlesPerGroup = Math.max(1, d_prefs.getSystemOverLocal(PREF_MAX_HANDLES_PER_GROUP));
            int nGroups = (int) Math.ceil(handles.size() / (double) maxHandlesPerGroup);
            int remaining = handles.size();
            int handleOffset = 0;
            for (int m = 0; m < nGroups; m++) {
                int nHandles = Math.min(maxHandlesPerGroup, remaining);
                HandleGroup group = new HandleGroup(handles.subList(handleOffset, handleOffset + nHandles));
                d_allGroups.add(group);
                for (int n = 0; n < nHandles; n++) {
                    d_handleGroupMap.put(group.handles.get(n), new Pair<HandleGroup, Integer>(group, n));
                }
                handleOffset += nHandles;
                remaining -= nHandles;
                d_hook.addSearch(group);
            }
            d_handleDispMgr.addDisplays(d_allGroups);
            // Re-marks the current handle as selected inside the freshly built groups.
            updateActiveHandle(null);
        }
    }

    /**
     * The old handle is deselected before the new one is selected, so when both are in one group
     * the final state shows only the new one.
     */
    protected void updateActiveHandle(IHandle oldHandle) {
        IHandle handle = getSelectedHandle();
        if (oldHandle != null) {
            Pair<HandleGroup, Integer> entry = d_handleGroupMap.get(oldHandle);
            if (entry != null) {
                updateSelected(entry.v1, entry.v2, false);
            }
        }
        if (handle != null) {
            Pair<HandleGroup, Integer> entry = d_handleGroupMap.get(handle);
            if (entry != null) {
                updateSelected(entry.v1, entry.v2, true);
            }
        }
    }

    protected void updateSelected(HandleGroup group, int ix, boolean selected) {
        group.setSelected(ix, selected);
        d_handleDispMgr.updateDisplays(Collections.singleton(group));
    }

    /**
     * @return Current set of handles shown to the user.
     */
    public Set<IHandle> getCurrentHandles() {
        return d_handles;
    }

    /**
     * @return True if handles can be used to modify, false otherwise.
     */
    public boolean canModify() {
        return d_source != null;
    }

    /**
     * @return True if handles are being modified, false otherwise.
     */
    public boolean isModifying() {
        return d_handleInfo != null;
    }

    /**
     * @param test object to test
     * @return True if modifying the given object, false otherwise.
     */
    public boolean isModifying(Object test) {
        // True for both the original and its displayed clone during a manipulation.
        return isModifying() && (d_source == test || d_sourceClone == test);
    }

    /**
     * @return Beginning location of the manip, or null if not manipulating.
     */
    public Point3d getManipBegin() {
        return d_handleInfo != null ? d_handleInfo.origLoc : null;
    }

    /**
     * @return Last location of the manip, or null if not manipulating.
     */
    public Point3d getManipLast() {
        return d_handleInfo != null ? d_handleInfo.lastLoc : null;
    }

    /**
     * @return Constraint used when manipulating, or null if not manipulating.
     */
    public ISnapConstraint getManipConstraint() {
        return d_handleInfo != null ? d_handleInfo.constraint : null;
    }

    /**
     * @return True if the current object has been modified, false otherwise.
     */
    public boolean isModified() {
        return d_modified;
    }

    /**
     * Gets a handle to highlight based on the given tool, picker, and pick tolerance.
     * 
     * @param tool Tool driving the request.
     * @param picker Picker to search for handle.
     * @param pickTol Pick radius.
     * @return Isect info to highlight, or null.  Handle is set.
     */
    public IsectInfo findHighlightHandle(final CursorTool tool, GeomPicker picker, double pickTol) {
        // Picks only handle objects, then keeps the run of hits that share the first accepted
        // hit's point (within 1e-9) and search type. Hits before the first accepted one that
        // conflict with the view do not fix that point. Under an orthographic camera, handles
        // whose constraint conflicts with the view plane are skipped.
        IsectInfo snap = null;

        IIsectFilter filter = new DefaultFilter(IHandle.class); // only handles
        Collection<IsectInfo> isects = picker.pick(() -> {}, GeomPicker.Mode.PICK, tool.getP1().referenceSnapSc, pickTol, filter, false, false);
        ISnapConstraint viewConstraint = tool.getView().getCamera() instanceof OrthoCamera ? new PlanarConstraint(tool.getView().getCamera().getViewPlane()) : null;
        List<IsectInfo> handleIsects = new ArrayList<IsectInfo>();

        for (IsectInfo isect : isects) {
            Point3d p = isect.isectPoint;
            if (!handleIsects.isEmpty()) {
                if (!handleIsects.get(0).isectPoint.epsilonEquals(p, 1e-9) || handleIsects.get(0).searchType != isect.searchType) {
                    break; // only grab handles at same location
                }
            }

            ISnapConstraint constraint = ((IHandle) isect.obj).getConstraint(isect.isectPoint);
            if (ConstraintUtil.conflict(viewConstraint, constraint)) {
                continue;
            }

            handleIsects.add(isect);
        }

        // Orders hits by line constraints first, then planar constraints, then any others. Between
        // line constraints, the smaller absolute dot product with the view vector wins. Example: a
        // direction perpendicular to the view scores 0 and beats one parallel to it, which scores
        // 1.
        Collections.sort(handleIsects, new Comparator<IsectInfo>() {
            @Override
            public int compare(IsectInfo o1, IsectInfo o2) {
                IHandle dh1 = (IHandle) o1.obj;
                ISnapConstraint sc1 = dh1.getConstraint(o1.isectPoint);
                IHandle dh2 = (IHandle) o2.obj;
                ISnapConstraint sc2 = dh2.getConstraint(o2.isectPoint);
                int rank1 = rank(sc1);
                int rank2 = rank(sc2);
                if (rank1 != rank2) {
                    return rank1 - rank2;
                }
                if ((sc1 instanceof LineConstraint) && (sc2 instanceof LineConstraint)) {
                    LineConstraint lc1 = (LineConstraint) sc1;
                    LineConstraint lc2 = (LineConstraint) sc2;
                    Vector3d viewVec = Util3D.normalize(tool.getView().getCamera().getViewVector());
                    double adot1 = Math.abs(lc1.dir.dot(viewVec));
                    double adot2 = Math.abs(lc2.dir.dot(viewVec));
                    return Double.compare(adot1, adot2);
                }
                return 0;
            }

            private int rank(ISnapConstraint sc1) {
                if (sc1 instanceof LineConstraint) {
                    return 0;
                }
                if (sc1 instanceof PlanarConstraint) {
                    return 1;
                }
                return 2;
            }
        });

        if (!handleIsects.isEmpty()) {
            snap = handleIsects.get(0);
        }

        IHandle dhandle = snap != null ? (IHandle) snap.obj : null;
        // A miss passes null, which clears the current highlight.
        setSelectedHandle(dhandle);

        return snap;
    }

    public void setSelectedHandle(IHandle handle) {
        // A non-null handle must come from the current handle set, since only those appear in the
        // group map.
        assert handle == null || (d_source != null && d_handles.contains(handle));
        if (d_currHandle == handle) {
            return;
        }
        IHandle old = d_currHandle;
        d_currHandle = handle;
        updateActiveHandle(old);
        fireEvent(HandleEvent.activeHandleChanged(this, old));
    }

    /**
     * Begins a manip based on the current highlight handle.  Highlight handle must be set.
     * @param handlePick Pick to be used.
     */
    public void begin(Point3d handlePick) {
        // Requires a highlighted handle; d_currHandle is dereferenced without a check.
        ISnapConstraint constraint = d_currHandle.getConstraint(handlePick);
        begin(handlePick, constraint);
    }

    private void begin(Point3d handlePick, ISnapConstraint constraint) {
        assert d_source != null && d_currHandle != null;
        // The clone is shown and the original removed from the scene, so all edits land on the
        // clone until resolution.
        d_sourceClone = (IMutableGeomSrc) d_source.clone();
        d_dispMgr.addDisplays(Arrays.asList(d_sourceClone));
        d_dispMgr.removeFromScene(Arrays.asList(d_source));

        Point3d handleLoc = handlePick;
        IGeomNode oldGeom = d_sourceClone.getGeom();
        d_currHandle.begin(handleLoc, constraint);
        // d_handleInfo is set last, so isModifying() turns true only after the handle has begun.
        d_handleInfo = new HandleInfo(oldGeom, handleLoc, constraint);

        fireEvent(HandleEvent.modStarted(this));
    }

    /**
     * Continues modification using the given event and location.
     * @param constraintInfo IsectInfo describing the constraint pierce.  Constraint must match the one used during begin.
     * @param newLoc Location to set the manipped handle to.
     * @throws ManipException Exception indicating object cannot be manipulated by handle.
     */
    public void manip(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
        assert isModifying();

        // Recorded even when the handle returns something other than a node.
        d_handleInfo.lastLoc = newLoc;

        Object modified = d_currHandle.modify(constraintInfo, newLoc);

        if (modified instanceof IGeomNode) {
            d_modified = true;
            IGeomNode newNode = (IGeomNode) modified;
            d_sourceClone.setGeom(newNode);
            d_dispMgr.updateDisplays(Arrays.asList(d_sourceClone));
            // Regenerates handles from the edited clone; because a manipulation is running, the
            // current handle instance is kept.
            updateSource(d_sourceClone);
        }
    }

    public void end(boolean commit) {
        assert isModifying();

        // Commits only if some step produced a new node; end(true) without one behaves as
        // end(false).
        commit &= d_modified;

        d_modified = false;
        // Cleared before resolve(), so updateSource there does not try to keep the current handle.
        d_handleInfo = null;

        resolve(d_currHandle.end(), commit);
    }

    /**
     * Does not end the manipulation. It forces commit when the handle reports a removal and stores
     * the result in d_modified, so a following end or removeSource can commit.
     */
    public boolean remove(boolean commit) {
        assert isModifying();
        commit |= d_currHandle.remove();
        d_modified = commit;
        return commit;
    }

    /**
     * Ends the manipulation and fires a source removed event.
     * 
     * @param newGeom New geometry passed with the event.
     * @param commit If true, commit any editing done.
     */
    public void removeSource(IGeomNode newGeom, boolean commit) {
        assert isModifying();

        commit &= d_modified;

        d_modified = false;
        d_handleInfo = null;

        // Swaps the clone out and the original back into the scene, as resolve() does.
        d_dispMgr.removeDisplays(Arrays.asList(d_sourceClone));
        d_sourceClone = null;
        d_dispMgr.addToScene(Arrays.asList(d_source));

        fireEvent(HandleEvent.sourceRemoved(this, commit, newGeom));

        // On cancel, handles are rebuilt from the original, because the displayed ones came from
        // the clone.
        if (!commit) {
            updateSource(d_source);
        }
    }

    /**
     * A final result that is not an IGeomNode forces an uncommitted end with a null new node.
     */
    private void resolve(Object finalModified, boolean commit) {
        IGeomNode newGeom = null;
        if (finalModified instanceof IGeomNode) {
            newGeom = (IGeomNode) finalModified;
        } else {
            commit = false;
        }

        d_dispMgr.removeDisplays(Arrays.asList(d_sourceClone));
        d_sourceClone = null;
        d_dispMgr.addToScene(Arrays.asList(d_source));

        fireEvent(HandleEvent.modEnded(this, commit, newGeom));

        if (!commit) {
            updateSource(d_source);
        }
    }

    /**
     * Asks the object's geometry directly; used by update() to filter the single selected object.
     */
    public static boolean canModify(IMutableGeomSrc obj) {
        return obj.getGeom().canManipulate();
    }

}
