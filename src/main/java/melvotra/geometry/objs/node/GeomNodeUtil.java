package melvotra.geometry.objs.node;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.AdjustIxIsectCollector;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.OffsetBoxCollector;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.IPropertySet;
import melvotra.util.LWPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.TriFunction;

/**
 * Operations on {@link IGeomNode} trees.
 * Primitives of a tree are numbered depth first: a node's local geometry, then its children in order.
 */
public class GeomNodeUtil {
	private GeomNodeUtil() { }

	/** @return a leaf node holding the geometry, with no transform and no elements */
	public static IGeomNode newNode(IGeom geom) {
		return new GeomNode(TransformUtil.IDENTITY, geom, new LWPropertySet(), Collections.emptyList());
	}

	/** Plain immutable geometry node */
	private static class GeomNode implements IGeomNode {
		private final ITransform d_xform;
		private final IGeom d_geom;
		private final IPropertySet d_elements;
		private final List<IGeomNode> d_children;

		GeomNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children) {
			d_xform = xform;
			d_geom = geom;
			d_elements = elements;
			d_children = children.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(children));
		}

		@Override
		public ITransform getLocalTransform() {
			return d_xform;
		}

		@Override
		public IGeom getLocalGeom() {
			return d_geom;
		}

		@Override
		public IPropertySet getLocalElements() {
			return d_elements;
		}

		@Override
		public List<IGeomNode> getChildren() {
			return d_children;
		}

		@Override
		public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children) {
			return new GeomNode(xform, geom, elements, children);
		}

		/** Plain geometry is pickable as it is */
		@Override
		public IGeomNode getPickable(Runnable abortPollingCallback, boolean preferAccurate) {
			return this;
		}

		@Override
		public IGeomNode generatePickable(Runnable abortPollingCallback, IPropsSrc propsSrc, boolean preferAccurate) {
			return this;
		}
	}

	/** A node's geometry with the transform placing it in the tree's root space */
	public static class QuickFlatten {
		public final TransformInfo xform;
		public final IGeom geom;
		public final IPropertySet elements;
		/** index of the geometry's first primitive in the tree */
		public final int primOffset;

		public QuickFlatten(TransformInfo xform, IGeom geom, IPropertySet elements, int primOffset) {
			this.xform = xform;
			this.geom = geom;
			this.elements = elements;
			this.primOffset = primOffset;
		}

		/** @return the geometry placed in root space */
		public IGeom getGeom() {
			return geom.transform(xform, 0);
		}
	}

	/** @see IGeomNode#quickFlatten(int) */
	public static List<QuickFlatten> quickFlatten(IGeomNode node, int options) {
		List<QuickFlatten> result = new ArrayList<>();
		ITransform xform = GeomUtil.test(options, IGeomNode.OPT_EXCLUDE_ROOT_XFORM) ? TransformUtil.IDENTITY : node.getLocalTransform();
		quickFlatten(node, xform, options, result, new int[1]);
		return result;
	}

	private static void quickFlatten(IGeomNode node, ITransform xform, int options, List<QuickFlatten> result, int[] offset) {
		IPropertySet elements = GeomUtil.test(options, IGeomNode.OPT_EXCLUDE_ELEMENTS) ? new LWPropertySet() : node.getLocalElements();
		TransformInfo ti = xform.getInfo();
		if (GeomUtil.test(options, IGeomNode.OPT_FLATTEN_GEOM_GROUPS)) addUngrouped(node.getLocalGeom(), ti, elements, 0, result, offset);
		else {
			result.add(new QuickFlatten(ti, node.getLocalGeom(), elements, offset[0]));
			offset[0] += node.getLocalGeom().getNumPrims(7);
		}
		for (IGeomNode child : node.getChildren())
			quickFlatten(child, xform.concatenate(child.getLocalTransform()), options, result, offset);
	}

	/** Adds the members of (nested) groups one by one; their elements are the group's, re-indexed */
	private static void addUngrouped(IGeom geom, TransformInfo ti, IPropertySet elements, int elemOffset, List<QuickFlatten> result, int[] offset) {
		if (geom instanceof GeomGroup) {
			for (IGeom child : ((GeomGroup)geom).children) {
				addUngrouped(child, ti, elements, elemOffset, result, offset);
				elemOffset += child.getNumPrims(7);
			}
		} else {
			result.add(new QuickFlatten(ti, geom, elemOffset == 0 ? elements : subsetElements(elements, elemOffset, geom.getNumPrims(7)), offset[0]));
			offset[0] += geom.getNumPrims(7);
		}
	}

	private static IPropertySet subsetElements(IPropertySet elements, int offset, int count) {
		IPropertySet result = new LWPropertySet();
		result.set(Elements.CREASE, elements.get(Elements.CREASE).subset(offset, count));
		Map<String, IElemSource<Point2d>> uvs = new LinkedHashMap<>();
		elements.get(Elements.UV).forEach((name, uv) -> uvs.put(name, uv.subset(offset, count)));
		if (!uvs.isEmpty()) result.set(Elements.UV, uvs);
		return result;
	}

	/** @see IGeomNode#flatten(int) */
	public static IGeomNode flatten(IGeomNode node, int options) {
		List<QuickFlatten> parts = quickFlatten(node, options);
		List<IGeom> geoms = new ArrayList<>(parts.size());
		for (QuickFlatten part : parts)
			geoms.add(part.getGeom());
		IGeom geom = geoms.size() == 1 ? geoms.get(0) : new GeomGroup(geoms);
		ITransform xform = GeomUtil.test(options, IGeomNode.OPT_EXCLUDE_ROOT_XFORM) ? node.getLocalTransform() : TransformUtil.IDENTITY;
		IPropertySet elements = parts.size() == 1 ? parts.get(0).elements : mergeElements(parts);
		return node.newNode(xform, geom, elements, Collections.emptyList());
	}

	/** Joins the crease and UV elements of the parts into elements of their concatenated primitives */
	private static IPropertySet mergeElements(List<QuickFlatten> parts) {
		IPropertySet result = new LWPropertySet();
		int[] offsets = new int[parts.size()];
		List<IElemSource<Boolean>> creases = new ArrayList<>(parts.size());
		Set<String> uvSets = new LinkedHashSet<>();
		for (int m = 0; m < parts.size(); m++) {
			offsets[m] = parts.get(m).primOffset;
			creases.add(parts.get(m).elements.get(Elements.CREASE));
			uvSets.addAll(parts.get(m).elements.get(Elements.UV).keySet());
		}
		if (creases.stream().anyMatch(c -> c != Elements.ALL_CREASE))
			result.set(Elements.CREASE, Elements.concat(creases, offsets));
		if (!uvSets.isEmpty()) {
			Map<String, IElemSource<Point2d>> uvs = new LinkedHashMap<>();
			for (String name : uvSets) {
				List<IElemSource<Point2d>> srcs = new ArrayList<>(parts.size());
				for (QuickFlatten part : parts)
					srcs.add(part.elements.get(Elements.UV).getOrDefault(name, Elements.NO_UV));
				uvs.put(name, Elements.concat(srcs, offsets));
			}
			result.set(Elements.UV, uvs);
		}
		return result;
	}

	/**
	 * Applies the transform to the node's geometry (rather than keeping it in the node) when the
	 * node is a leaf whose geometry {@link IGeom#getBakeTransform recommends} it.
	 * @param xform applied after the node's own transform, which is baked too
	 * @return the baked node, or node if not baked
	 */
	public static IGeomNode bakeIfRecommended(TransformInfo xform, IGeomNode node) {
		if (!node.isLeaf() || !node.getLocalGeom().getBakeTransform()) return node;
		TransformInfo full = xform.concatenate(node.getLocalTransform());
		if (full.isIdentity()) return node;
		IGeom geom = node.getLocalGeom().transform(full, 1); // keep the geometry's type where possible
		return node.newNode(TransformUtil.IDENTITY, geom, node.getLocalElements(), node.getChildren());
	}

	/** @return the transforms all geometry of the tree accepts */
	public static IDOF getDOF(IGeomNode node) {
		Set<IDOF> dofs = new LinkedHashSet<>();
		for (Iterator<IGeom> it = node.flatGeomIterator(); it.hasNext();)
			dofs.add(it.next().getDOF());
		return IDOF.group(dofs);
	}

	/** Ray picks the tree's geometry placed in root space; hits carry tree primitive indices */
	public static void pickPoints(IGeomNode node, IIsectCollector isects, IIsectFilter filter, Object source,
			Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		for (QuickFlatten part : quickFlatten(node, 0)) {
			isects.validate();
			IGeom geom = part.getGeom();
			if (!tester.test(geom.getBoundingBox(new AABox())).positive) continue;
			int offset = part.primOffset;
			IIsectCollector partIsects = offset == 0 ? isects : new AdjustIxIsectCollector(isects, ix -> ix == -1 ? -1 : offset + ix);
			geom.pickPoints(partIsects, filter, source, part.elements.get(Elements.CREASE), rayBegin, rayDirN, maxDist, tester);
		}
	}

	/** Box picks the tree's geometry placed in root space; hits carry tree primitive indices */
	public static void pickBox(IGeomNode node, Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
		OffsetBoxCollector partIsects = new OffsetBoxCollector(isects, 0);
		for (QuickFlatten part : quickFlatten(node, 0)) {
			partIsects.setPrimOffset(part.primOffset);
			part.getGeom().pickBox(source, part.elements.get(Elements.CREASE), filter, region, partIsects);
		}
	}

	/** @see IGeomNode#find */
	public static void find(IGeomNode node, ITest<AABox> test, IResult<? super IGeomNode.FoundPrimitive> result) {
		for (QuickFlatten part : quickFlatten(node, 0)) {
			part.getGeom().find(test, (found, ctmt) -> result.mark(new IGeomNode.FoundPrimitive(part.primOffset + found.primIx,
				found.prim, primElements(part.elements, found.primIx)), ctmt));
		}
	}

	/** @return the elements of one primitive */
	private static IPrimElements primElements(IPropertySet elements, int primIx) {
		return new IPrimElements() {
			@Override
			public <T> Optional<T> getElement(Elements.ElemProp<T> element) {
				return Optional.ofNullable(elements.get(element).get(primIx));
			}
			@Override
			public IPrimElements transform(TransformInfo ti) {
				return this;
			}
		};
	}

	/** Passes every primitive of the tree, placed in root space, to result */
	public static void getAll(IGeomNode node, IResult<? super IPrimitive> result) {
		for (QuickFlatten part : quickFlatten(node, 0))
			part.getGeom().getAll(result);
	}

	/** @return the tree with each node's geometry and elements replaced by the operations' results */
	public static IGeomNode modify(IGeomNode node, Function<IGeom, IGeom> geomOp, Function<IPropertySet, IPropertySet> elementOp) {
		IGeom geom = geomOp.apply(node.getLocalGeom());
		IPropertySet elements = elementOp.apply(node.getLocalElements());
		List<IGeomNode> children = new ArrayList<>(node.getChildren().size());
		boolean changed = geom != node.getLocalGeom() || elements != node.getLocalElements();
		for (IGeomNode child : node.getChildren()) {
			IGeomNode nchild = modify(child, geomOp, elementOp);
			changed |= nchild != child;
			children.add(nchild);
		}
		return changed ? node.newNode(node.getLocalTransform(), geom, elements, children) : node;
	}

	/**
	 * Replaces each node's elements.
	 * @param newElements gives a node's new elements (or its own) from the node and its primitive offset in the tree
	 */
	private static IGeomNode applyToNodes(IGeomNode node, BiFunction<IGeomNode, Integer, IPropertySet> newElements, int[] offset) {
		IPropertySet elements = newElements.apply(node, offset[0]);
		offset[0] += node.getLocalGeom().getNumPrims(7);
		List<IGeomNode> children = new ArrayList<>(node.getChildren().size());
		boolean changed = elements != node.getLocalElements();
		for (IGeomNode child : node.getChildren()) {
			IGeomNode nchild = applyToNodes(child, newElements, offset);
			changed |= nchild != child;
			children.add(nchild);
		}
		return changed ? node.newNode(node.getLocalTransform(), node.getLocalGeom(), elements, children) : node;
	}

	/** @return a copy of the elements with the property set */
	private static <T> IPropertySet withProp(IPropertySet elements, IPropertySet.Prop<T> prop, T val) {
		if (elements.isDefined(prop) && elements.get(prop) == val) return elements;
		IPropertySet copy;
		if (elements instanceof PropertySet) copy = ((PropertySet)elements).clone();
		else {
			copy = new LWPropertySet();
			for (Object key : elements.getDefinedKeys()) {
				IPropertySet.Prop<Object> keyProp = new IPropertySet.Prop<>(key, null);
				copy.set(keyProp, elements.get(keyProp));
			}
		}
		copy.set(prop, val);
		return copy;
	}

	/** Sets the property on every node of the tree to newVal(node, its current value) */
	public static <T> IGeomNode applyProp(IPropertySet.Prop<T> prop, IGeomNode node, BiFunction<IGeomNode, T, T> newVal) {
		return applyToNodes(node, (n, offset) -> withProp(n.getLocalElements(), prop, newVal.apply(n, n.getLocalElements().get(prop))), new int[1]);
	}

	public static <T> IGeomNode applyUniformProp(IPropertySet.Prop<T> prop, IGeomNode node, T newVal) {
		return applyProp(prop, node, (n, old) -> newVal);
	}

	/**
	 * Replaces the elements of every node.
	 * @param replaceElem gives the new elements from the node's primitive offset in the tree and its current elements
	 */
	public static <T> IGeomNode applyElements(Elements.ElemProp<T> prop, IGeomNode node, BiFunction<Integer, IElemSource<T>, IElemSource<T>> replaceElem) {
		return applyToNodes(node, (n, offset) -> withProp(n.getLocalElements(), prop, replaceElem.apply(offset, n.getElements(prop))), new int[1]);
	}

	/** Replaces one UV set of every node (see {@link #applyElements}) */
	public static IGeomNode applyUVElements(String uvSet, IGeomNode node, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> replaceElem) {
		return applyToNodes(node, (n, offset) -> {
			Map<String, IElemSource<Point2d>> uvs = n.getLocalElements().get(Elements.UV);
			IElemSource<Point2d> old = uvs.getOrDefault(uvSet, Elements.NO_UV);
			IElemSource<Point2d> uv = replaceElem.apply(offset, old);
			if (uv == old) return n.getLocalElements();
			Map<String, IElemSource<Point2d>> newUvs = new LinkedHashMap<>(uvs);
			newUvs.put(uvSet, uv);
			return withProp(n.getLocalElements(), Elements.UV, newUvs);
		}, new int[1]);
	}

	/**
	 * Replaces every UV set of every node.
	 * @param replaceElem gives the new elements from the UV set name, the node's primitive offset and the current elements
	 */
	public static IGeomNode applyUVElements(IGeomNode node, TriFunction<String, Integer, IElemSource<Point2d>, IElemSource<Point2d>> replaceElem) {
		return applyToNodes(node, (n, offset) -> {
			Map<String, IElemSource<Point2d>> uvs = n.getLocalElements().get(Elements.UV);
			if (uvs.isEmpty()) return n.getLocalElements();
			Map<String, IElemSource<Point2d>> newUvs = new LinkedHashMap<>();
			uvs.forEach((name, uv) -> newUvs.put(name, replaceElem.apply(name, offset, uv)));
			return withProp(n.getLocalElements(), Elements.UV, newUvs);
		}, new int[1]);
	}

	/** @return the tree without the subtrees that hold no geometry (the root is kept) */
	public static IGeomNode prune(IGeomNode node) {
		List<IGeomNode> children = new ArrayList<>(node.getChildren().size());
		boolean changed = false;
		for (IGeomNode child : node.getChildren()) {
			IGeomNode pchild = prune(child);
			if (pchild.isGeomEmpty(false)) changed = true;
			else {
				changed |= pchild != child;
				children.add(pchild);
			}
		}
		return changed ? node.newNode(node.getLocalTransform(), node.getLocalGeom(), node.getLocalElements(), children) : node;
	}

	/** Iterates the tree's nodes depth first, each as a leaf whose transform places it in root space */
	public static class FlatIterator implements Iterator<IGeomNode> {
		private final Deque<Object[]> d_stack = new ArrayDeque<>(); // {node, parent transform}

		public FlatIterator(IGeomNode root) {
			d_stack.push(new Object[] {root, TransformUtil.IDENTITY});
		}

		@Override
		public boolean hasNext() {
			return !d_stack.isEmpty();
		}

		@Override
		public IGeomNode next() {
			if (d_stack.isEmpty()) throw new NoSuchElementException();
			Object[] entry = d_stack.pop();
			IGeomNode node = (IGeomNode)entry[0];
			ITransform xform = ((ITransform)entry[1]).concatenate(node.getLocalTransform());
			List<? extends IGeomNode> children = new ArrayList<>(node.getChildren());
			for (int m = children.size() - 1; m >= 0; m--)
				d_stack.push(new Object[] {children.get(m), xform});
			return node.isLeaf() && xform == node.getLocalTransform() ? node
				: node.newNode(xform, node.getLocalGeom(), node.getLocalElements(), Collections.emptyList());
		}
	}
}
