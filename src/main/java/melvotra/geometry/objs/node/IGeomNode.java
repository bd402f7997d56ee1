/*
 * A tree of geometry nodes, each holding a local transform, local geometry, an element property
 * set and child nodes. The modifier methods return the same node when the new part is the
 * identical reference, and otherwise build a replacement through newNode, leaving the original
 * untouched. Flattening, picking, element rewriting and searching are delegated to GeomNodeUtil,
 * and the flat iterators map each flattened node to one of its parts. Handle adapts a handle from
 * the local geometry so it works in the parent's space. getConstraint must run before begin and
 * modify, because it fills the transform cache they read.
 */
package melvotra.geometry.objs.node;

import java.awt.geom.NoninvertibleTransformException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.FlatMappedIterator;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;
import melvotra.util.MappedIterator;
import melvotra.util.Pair;
import melvotra.util.TriFunction;

/**
 * Immutable tree node representing an {@link IGeom} with attached attribute data.
 * Each node contains the top-level geometry for that node - combine with child
 * geometry to produce a full rendered model.
 *
 */
public interface IGeomNode extends IManipulatable {

    /**
     * These are bit flags for flatten and quickFlatten, combined with OR. For example,
     * OPT_FLATTEN_GEOM_GROUPS | OPT_EXCLUDE_ELEMENTS is 5.
     */
    static public final int OPT_FLATTEN_GEOM_GROUPS = 1, OPT_EXCLUDE_ROOT_XFORM = 2, OPT_EXCLUDE_ELEMENTS = 4;

    ITransform getLocalTransform();
    IGeom getLocalGeom();
    IPropertySet getLocalElements();
    Collection<? extends IGeomNode> getChildren();

    default IGeomNode transform(TransformInfo xform) {
        ITransform thisXform = getLocalTransform();
        // The incoming transform is concatenated with the local one. When concatenate returns the
        // existing local transform, nothing changed and this node is returned.
        ITransform newXform = xform.xform.concatenate(thisXform);
        if (newXform == thisXform) return this;
        // GeomNodeUtil may fold the transform into the geometry. Any node it returns other than
        // this one is used as the result, and otherwise only the transform is replaced.
        IGeomNode baked = GeomNodeUtil.bakeIfRecommended(xform, this);
        if (baked != this) return baked;
        return newNode(newXform, getLocalGeom(), getLocalElements(), getChildren());
    }

    /**
     * Apply a transform without performing any optimizations.
     */
    default IGeomNode quickTransform(TransformInfo xform) {
        ITransform thisXform = getLocalTransform();
        // This does the same as transform, but skips the baking check, so the transform is always
        // stored on the node.
        ITransform newXform = xform.xform.concatenate(thisXform);
        if (newXform == thisXform) return this;
        return newNode(newXform, getLocalGeom(), getLocalElements(), getChildren());
    }

    default IGeomNode applyLocalGeom(IGeom geom) {
        // The check is by reference: an equal but distinct geometry still produces a new node.
        if (geom == getLocalGeom()) return this;
        return newNode(getLocalTransform(), geom, getLocalElements(), getChildren());
    }

    default IGeomNode applyLocalTransform(ITransform xform) {
        if (xform == getLocalTransform()) return this;
        return newNode(xform, getLocalGeom(), getLocalElements(), getChildren());
    }

    default IGeomNode applyLocalElements(IPropertySet elements) {
        if (elements == getLocalElements()) return this;
        return newNode(getLocalTransform(), getLocalGeom(), elements, getChildren());
    }

    /**
     * This is the factory that every apply and transform method uses to build a modified copy with
     * the given parts.
     */
    IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children);

    default AABox getBoundingBox(AABox bounds) {
        TransformInfo ti = getLocalTransform().getInfo();
        // Local geometry and children are expressed in this node's local space. They are therefore
        // added to the box obtained for this node's transform info rather than directly to bounds,
        // and the caller's bounds is returned. Each child applies its own transform the same way,
        // recursively.
        AABox btransformer = GeomUtil.getBoundsTransformer(ti, bounds);
        getLocalGeom().getBoundingBox(btransformer);
        for (IGeomNode child : getChildren())
            child.getBoundingBox(btransformer);
        return bounds;
    }

    /**
     * Flatten hierarchy, applying all transformations.
     * @param options An or'd list of flattening options ({@link #OPT_FLATTEN_GEOM_GROUPS},
     *  {@link #OPT_EXCLUDE_ROOT_XFORM}, {@link #OPT_EXCLUDE_ELEMENTS}).
     */
    default IGeomNode flatten(int options) {
        return GeomNodeUtil.flatten(this, options);
    }

    default IGeomNode flatten() {
        return flatten(0);
    }

    default IGeomNode bakeIfRecommended() {
        // The identity info means no extra transform is applied before the node decides whether to
        // bake its own transform.
        return GeomNodeUtil.bakeIfRecommended(TransformUtil.IDENTITY_INFO, this);
    }

    /**
     * Flatten hierarchy into a list of nodes.
     * See {@link #flatten(int)} for flattening options.
     */
    default List<GeomNodeUtil.QuickFlatten> quickFlatten(int options) {
        return GeomNodeUtil.quickFlatten(this, options);
    }

    default List<GeomNodeUtil.QuickFlatten> quickFlatten() {
        return quickFlatten(0);
    }

    default <T> IElemSource<T> getElements(Elements.ElemProp<T> prop) {
        return getLocalElements().get(prop);
    }

    default int getNumPrims(int types) {
        // The types filter is passed unchanged to the local geometry and to every descendant, and
        // the counts are summed.
        int count = getLocalGeom().getNumPrims(types);
        for (IGeomNode child : getChildren())
            count += child.getNumPrims(types);
        return count;
    }

    default boolean isGeomEmpty(boolean accurate) {
        // A node is empty only if its local geometry is empty and every descendant's geometry is
        // empty. A leaf has only its local geometry to check.
        return getLocalGeom().isEmpty(accurate) && (isLeaf() || getChildren().stream().allMatch(n -> n.isGeomEmpty(accurate)));
    }

    default IDOF getDOF() {
        return GeomNodeUtil.getDOF(this);
    }

    default boolean isLeaf() {
        return getChildren().isEmpty();
    }

    default boolean isPropsSourceRequired(IPropertySet.Prop<? extends IElemSource<?>> elements) {
        // This returns true as soon as this node's elements or any descendant's elements for the
        // given property need a properties source.
        if (getLocalElements().get(elements).isPropsSourceRequired())
            return true;
        return getChildren().stream().anyMatch(child -> child.isPropsSourceRequired(elements));
    }

    IGeomNode getPickable(Runnable abortPollingCallback, boolean preferAccurate);
    IGeomNode generatePickable(Runnable abortPollingCallback, IPropsSrc propsSrc, boolean preferAccurate);

    default void pickPoints(IIsectCollector isects, IIsectFilter filter,
            Object source, Point3d rayBegin, Vector3d rayDirN,
            double maxDist, ITest<AABox> tester) {
        GeomNodeUtil.pickPoints(this, isects, filter, source, rayBegin, rayDirN, maxDist, tester);
    }

    /**
     * @deprecated use {@link #pickBox(Object, IIsectFilter, ConvexHull, IBoxCollector)}.
     */
    @Deprecated
    default boolean intersectsBox(Object source, IIsectFilter filter, ConvexHull region) {
        return false;
    }

    default void pickBox(Object source, IIsectFilter filter,
            ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
        GeomNodeUtil.pickBox(this, source, filter, region, isects);
    }

    default <T> IGeomNode applyElements(Elements.ElemProp<T> prop, BiFunction<Integer, IElemSource<T>, IElemSource<T>> replaceElem) {
        return GeomNodeUtil.applyElements(prop, this, replaceElem);
    }

    default IGeomNode applyUVElements(String uvSet, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> replaceElem) {
        return GeomNodeUtil.applyUVElements(uvSet, this, replaceElem);
    }

    default IGeomNode initUVElements(IElemSource<Point2d> defuv) {
        // Every node's UV map is replaced by a one-entry map holding defuv, under the same set
        // name that applyDefaultUVElements writes.
        return applyUniformProp(Elements.UV, Collections.singletonMap("teciuv0x193fa", defuv));
    }

    default IGeomNode applyDefaultUVElements(IElemSource<Point2d> defuv) {
        return applyDefaultUVElements(() -> defuv);
    }

    default IGeomNode applyDefaultUVElements(Supplier<IElemSource<Point2d>> defuv) {
        // The supplier is called once per node, so each node may receive its own source. Other UV
        // sets already on a node are kept.
        return applyProp(Elements.UV, (node,uvset) -> {
            if (uvset.isEmpty()) return Collections.singletonMap("teciuv0x193fa", defuv.get());
            // The existing map is copied before the default set is put into it, so the node's
            // current map is never modified. An existing entry under that key is overwritten in
            // the copy.
            Map<String, IElemSource<Point2d>> newuvset = new ListMap<>(uvset);
            newuvset.put("teciuv0x193fa", defuv.get());
            return newuvset;
        });
    }

    /**
     * @see GeomNodeUtil#applyUVElements(IGeomNode, TriFunction)
     */
    default IGeomNode applyUVElements(TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> replaceElem) {
        return GeomNodeUtil.applyUVElements(this, replaceElem);
    }

    default <T> IGeomNode applyProp(IPropertySet.Prop<T> prop, BiFunction<IGeomNode, T, T> newVal) {
        return GeomNodeUtil.applyProp(prop, this, newVal);
    }

    default <T> IGeomNode applyUniformProp(IPropertySet.Prop<T> prop, T newVal) {
        return GeomNodeUtil.applyUniformProp(prop, this, newVal);
    }

    default <T> IGeomNode prune() {
        return GeomNodeUtil.prune(this);
    }

    /**
     * This is one search hit: a primitive, its index, and its per-primitive element lookup.
     */
    static class FoundPrimitive {
        public final int primIx;
        public final IPrimitive prim;
        public final IPrimElements elements;
        public FoundPrimitive(int primIx, IPrimitive prim, IPrimElements elements) {
            this.primIx = primIx;
            this.prim = prim;
            this.elements = elements;
        }
    }

    /**
     * Find and test all geometry in a geometry node tree.
     * @param result receives the primitives found
     */
    default void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
        GeomNodeUtil.find(this, test, result);
    }

    default void getAll(IResult<? super IPrimitive> result) {
        GeomNodeUtil.getAll(this, result);
    }

    default IGeomNode modify(
            Function<IGeom,IGeom> geomOp,
            Function<IPropertySet, IPropertySet> elementOp) {
        return GeomNodeUtil.modify(this, geomOp, elementOp);
    }

    /**
     * @return Iterator of flattened nodes
     */
    default Iterator<IGeomNode> flatIterator() {
        // The other flat iterators map each node produced by this iterator to one of its parts.
        return new GeomNodeUtil.FlatIterator(this);
    }

    default Iterator<IGeom> flatGeomIterator() {
        return new MappedIterator<IGeomNode, IGeom>(flatIterator(), n -> n.getLocalGeom());
    }

    default Iterator<IPropertySet> flatElemIterator() {
        return new MappedIterator<IGeomNode, IPropertySet>(flatIterator(), n -> n.getLocalElements());
    }

    default <T> Iterator<IElemSource<T>> flatElemIterator(Elements.ElemProp<T> type) {
        return new MappedIterator<IGeomNode, IElemSource<T>>(flatIterator(), n -> n.getElements(type));
    }

    default Iterator<Map<String, IElemSource<Point2d>>> flatUVIterator() {
        return new MappedIterator<IGeomNode, Map<String, IElemSource<Point2d>>>(flatIterator(),
                n -> n.getLocalElements().get(Elements.UV));
    }

    default Iterator<IElemSource<Point2d>> flatUVIterator(String uvSet) {
        return new MappedIterator<IGeomNode, IElemSource<Point2d>>(flatIterator(),
                n -> n.getLocalElements().get(Elements.UV).getOrDefault(uvSet, Elements.NO_UV));
    }

    default Iterator<ITransform> flatTransformIterator() {
        return new MappedIterator<IGeomNode, ITransform>(flatIterator(), n -> n.getLocalTransform());
    }

    /**
     * @return iterator of {@link IPrimitive} {@code TYPE} {@link Byte} values found in the
     *  flattened geometry. Iterator may produce duplicate values.
     */
    default Iterator<Byte> iteratePrimTypes() {
        // Types are listed per flattened geometry, so a type present in several nodes is produced
        // several times.
        return new FlatMappedIterator<IGeom,Byte>(flatGeomIterator(), geom -> geom.iteratePrimTypes(0));
    }

    @Override
    default void generateManipHandles(Consumer<? super IHandle> handles) {
        generateLocalHandles(this, handles);
    }

    /**
     * Only this node's own geometry is asked for handles, and children are not visited. Each
     * handle is wrapped with the node so that positions are mapped through the node's local
     * transform.
     */
    static void generateLocalHandles(IGeomNode node, Consumer<? super IHandle> handles) {
        IGeom geom = node.getLocalGeom();
        if (!(geom instanceof IManipulatable)) return;
        ((IManipulatable)geom).generateManipHandles(handle -> {
            handles.accept(new Handle(node, handle));
        });
    }

    default boolean canManipulate() {
        try {
            // The first handle throws HandleFound, which stops generation early and returns true.
            // If no handle is generated, the method returns false.
            generateManipHandles(
                    handle -> {throw new HandleFound();});
            return false;
        } catch (HandleFound e) {
            return true;
        }
    }

    /**
     * This exception is used only to stop handle generation from inside the callback in
     * canManipulate.
     */
    public static class HandleFound extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /*
     *  Transform space:
     *   child geometry space -> child transformations -> parent geometry space -> ...
     *
     *  Parent-space is transformed by applying the xform to each child of the parent until
     *   reaching the top of the tree.
     */
    public static class Handle implements IHandle {
        /**
         * This field is replaced by the updated node after each modify and end, so later calls
         * build on the latest result.
         */
        private IGeomNode d_node;
        private final IHandle d_handle;

        // transform cache
        private Matrix4d t_xform;
        /**
         * These hold the inverse local transform, as a matrix and as transform info. They map
         * parent-space locations and intersections into the wrapped handle's local space.
         */
        private Matrix4d t_invXform;
        private TransformInfo t_invXformTi;

        public Handle(IGeomNode node, IHandle handle) {
            this.d_node = node;
            this.d_handle = handle;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and the hash depend only on the wrapped handle and ignore the node, so two
            // wrappers around the same handle are equal.
            return obj == this || obj instanceof Handle && ((Handle)obj).d_handle.equals(d_handle);
        }

        @Override
        public int hashCode() {
            return d_handle.hashCode();
        }

        /**
         * Apply node transform to geometry space. This will skip all transformations stored in node children.
         * @see IHandle#getGeom()
         */
        @Override
        public IGeomNode getGeom() {
            // The wrapped handle's geometry is in local space. Applying only this node's local
            // transform places it in parent space.
            return d_handle.getGeom().quickTransform(d_node.getLocalTransform().getInfo());
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return d_handle.getPickFilter();
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            try {
                // A local transform that cannot be inverted falls back to identity matrices after
                // printing the stack trace, so locations then pass through unmapped.
                ITransform lInvXform = d_node.getLocalTransform().invert();
                t_invXform = lInvXform.toMatrix(false);
                t_invXformTi = lInvXform.getInfo();
            } catch (NoninvertibleTransformException e) {
                e.printStackTrace();
                t_invXform = GeomConstants.IDENTITY4d;
                t_invXformTi = TransformUtil.IDENTITY_INFO;
            }
            t_xform = d_node.getLocalTransform().toMatrix(false);
            // The handle location is moved into local space for the wrapped handle. The constraint
            // it returns is mapped back to parent space with the forward matrix.
            handleLoc = Util3D.xform(t_invXform, handleLoc);
            ISnapConstraint constraint = d_handle.getConstraint(handleLoc);
            return constraint == null ? constraint : constraint.transform(t_xform);
        }

        /**
         * Apply inverse node transform to geometry space. This will skip all transformations stored in node children.
         * @see IHandle#begin(Point3d, ISnapConstraint)
         */
        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            // begin depends on getConstraint having filled both matrices since the last end.
            assert t_invXform != null && t_xform != null;

            handleLoc = Util3D.xform(t_invXform, handleLoc);
            // The parent-space constraint is converted into the local space where the wrapped
            // handle works.
            constraint = constraint == null ? constraint : constraint.transform(t_invXform);
            d_handle.begin(handleLoc, constraint);
        }

        @Override
        public IGeomNode modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
            // The intersection info and the new location are both converted to local space before
            // being passed on. The handle's result may replace this node's geometry.
            if (constraintInfo != null) constraintInfo = constraintInfo.transform(t_invXformTi);
            newLoc = Util3D.xform(t_invXform, newLoc);
            Object mod = d_handle.modify(constraintInfo, newLoc);
            d_node = modify(mod);
            return d_node;
        }

        @Override
        public IGeomNode end() {
            d_node = modify(d_handle.end());
            // The matrices are cleared, so a new drag must call getConstraint again before begin.
            t_invXform = null;
            t_xform = null;
            return d_node;
        }

        private IGeomNode modify(Object mod) {
            // Only a geometry result replaces the local geometry. Any other result leaves the node
            // unchanged.
            if (mod instanceof IGeom) return d_node.applyLocalGeom((IGeom) mod);
            return d_node;
        }

        @Override
        public boolean remove() {
            return d_handle.remove();
        }
    }
}
