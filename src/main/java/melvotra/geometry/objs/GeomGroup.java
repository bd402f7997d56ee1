/*
 * Combines a list of child geoms into one geom by passing each query to the children and merging
 * what they report. All children's primitives share one index space: each child's indices are
 * shifted by the total primitive count, under mask 7, of the children before it, and
 * iteratePrimTypes, pickBox, pickPoints and find all use that numbering. Changes to geometry
 * (optimize, transform, handle edits) produce a group through newGroup, which returns this only
 * when given the very same list. The table of child start offsets is cached lazily and rebuilt
 * after deserialization. A single child's manipulation handles are wrapped so that each edit
 * yields a group with that child replaced.
 */
package melvotra.geometry.objs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.CancelObjectPicking;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.CachedValue;
import melvotra.util.MutableInt;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/** A group of other geoms */
public class GeomGroup implements IGeom, IManipulatable {
	private static final long serialVersionUID = 1L;
	/**
	 * The offset cache is built from this list on first use, so the list is expected to stay
	 * unchanged once primitives have been queried.
	 */
	public final List<IGeom> children;

	/**
	 * Holds the start index of each child's primitives; transient, so readObject must re-create
	 * it.
	 */
	private transient CachedValue<int[]> d_primOffsets = new CachedValue<>();

	public GeomGroup(Collection<? extends IGeom> children) {
		// Copied, so later changes to the caller's collection do not reach the group.
		this.children = new ArrayList<>(children);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Field initializers do not run during deserialization, so without this the transient
		// cache would be null and getOffsets would fail.
		d_primOffsets = new CachedValue<>();
	}

	@Override
	public GeomGroup optimize(IPointOptimizer pool) {
		boolean modified = false;
		List<IGeom> nchildren = new ArrayList<>(children.size());
		for (int m = 0; m < children.size(); m++) {
			IGeom child = children.get(m);
			IGeom nchild = child.optimize(pool);
			nchildren.add(nchild);
			// Identity comparison: if no child returns a new object, the group itself is returned
			// and nothing is allocated.
			modified |= child != nchild;
		}
		return modified ? newGroup(nchildren) : this;
	}

	public GeomGroup newGroup(Collection<? extends IGeom> children) {
		if (children == this.children) return this;
		else return new GeomGroup(children);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		// Boxes accumulate into the caller's aabb, so the caller must reset it first; an empty
		// group leaves it unchanged.
		for (int m = 0; m < children.size(); m++)
			children.get(m).getBoundingBox(aabb);
		return aabb;
	}

	@Override
	public IDOF getDOF() {
		// The LinkedHashSet drops equal DOFs while keeping first-seen order before they are
		// grouped.
		Set<IDOF> dofs = new LinkedHashSet<>();
		for (IGeom child : children)
			dofs.add(child.getDOF());
		return IDOF.group(dofs);
	}

	@Override
	public IDOF getRetainingDOF() {
		Set<IDOF> dofs = new LinkedHashSet<>();
		for (IGeom child : children)
			dofs.add(child.getRetainingDOF());
		return IDOF.group(dofs);
	}

	@Override
	public IGeom transform(TransformInfo ti, int options) {
		if (ti.isIdentity()) return this;
		List<IGeom> newList = new ArrayList<>(children.size());
		for (IGeom child : children)
			newList.add(child.transform(ti, options));
		return newGroup(newList);
	}

	@Override
	public boolean isManifold() {
		// Only a group with exactly one manifold child counts as manifold; empty and multi-child
		// groups never do.
		return children.size() == 1 && children.get(0).isManifold();
	}

	@Override
	public boolean canBeMadeManifold() {
		return isManifold() || (children.size() == 1 && children.get(0).canBeMadeManifold());
	}

	@Override
	public Pair<IGeom, IntUnaryOperator> makeManifold() {
		if (!canBeMadeManifold()) return null;
		// canBeMadeManifold guarantees exactly one child here, and the child's result is returned
		// as is, without wrapping it in a group.
		return children.get(0).makeManifold();
	}

	@Override
	public boolean canExplode() {
		return !children.isEmpty();
	}

	@Override
	public int getNumPrims(int types) {
		int count = 0;
		for (int m = 0; m < children.size(); m++)
			count += children.get(m).getNumPrims(types);
		return count;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset) {
		if (children.isEmpty()) return Collections.emptyIterator();
		if (children.size() == 1) return children.get(0).iteratePrimTypes(offset);

		int[] offsets = getOffsets();
		int ix;
		if (offset == 0) ix = 0;
		else {
			// An exact hit gives the child starting at offset; otherwise the insertion point minus
			// one is the child whose range holds it. For offsets {0,3,3,7} and offset 5, the
			// search returns -4, so ix becomes 3 and then 2, and the child starting at 3 is used.
			ix = Arrays.binarySearch(offsets, offset);
			if (ix < 0) {
				ix = -ix - 1;
				if (ix > 0) ix--;
			}
		}
		assert ix < offsets.length;
		// Skips children with zero primitives (equal start offsets), so ix lands on the last child
		// starting at that index. For offset 3 found at index 1 in {0,3,3,7}, ix moves to 2.
		for (int end = offsets.length - 1; ix < end && offsets[ix] == offsets[ix+1]; ix++) {}

		// Yields the rest of child ix from its local offset, then the iterators of children ix+1
		// onward from their start.
		return new FlattenIterator<>(
			theUtil.map(children, c -> c.iteratePrimTypes(0)).listIterator(ix+1),
			children.get(ix).iteratePrimTypes(offset - offsets[ix]));
	}

	private int[] getOffsets() {
		// Prefix sums of the children's counts under mask 7, the same mask the picking and find
		// methods use, so their indices agree; counts 2,0,5 give {0,2,2}.
		return d_primOffsets.get(() -> {
			int[] offsets = new int[children.size()];
			if (children.isEmpty()) return offsets;

			int offset = 0;
			for (int m = 0; m < children.size(); m++) {
				offsets[m] = offset;
				offset += children.get(m).getNumPrims(7);
			}
			return offsets;
		});
	}

	@Override
	public boolean isEmpty(boolean accurate) {
		return children.isEmpty() || children.stream().allMatch(c -> c.isEmpty(accurate));
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		// Adds the direct children, not their primitives, to the caller's collection.
		prims.addAll(children);
		return prims;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }

	@Override
	public boolean isShell() {
		// True for an empty group or when any child is a shell.
		if (children.isEmpty()) return true;
		for (int m = 0; m < children.size(); m++)
			if (children.get(m).isShell()) return true;
		return false;
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
		int poffset = 0;
		// One collector is reused, and its offset is moved before each child so reported indices
		// land in the group's numbering.
		OffsetBoxCollector childIsects = new OffsetBoxCollector(isects, 0);
		for (IGeom geom : children) {
			childIsects.setPrimOffset(poffset);
			int numChildPrims = geom.getNumPrims(7);
			// Restricts the visibility flags to this child's range of primitive indices.
			IElemSource<Boolean> childVisEdges = visFaceEdges.subset(poffset, numChildPrims);
			geom.pickBox(source, childVisEdges, filter, region, childIsects);
			poffset += numChildPrims;
		}
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> visFaceEdges, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		int poffset = 0;
		// Must be reset before each fill because getBoundingBox only expands the box.
		AABox testBox = new AABox(); // reused each iteration
		for (IGeom geom : children) {
			// Checked before each child so cancellation can stop the loop between children.
			isects.validate();

			final int primOffset = poffset;
			IIsectCollector childIsects = new IIsectCollector() {
				@Override
				public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
					// -1 means no primitive index and is passed on unshifted; other indices are
					// moved into the group's numbering.
					isects.addNonFace(obj, p, type, primIx == -1 ? -1 : primOffset + primIx, primElements);
				}
				@Override
				public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements) {
					isects.addFace(obj, p, primOffset + primIx, getPrim, getNormal, faceElements);
				}
				@Override
				public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
					// Infinite hits carry no primitive index, so nothing is shifted.
					isects.addInfinite(obj, p, type, prim);
				}
				@Override
				public void validate() throws CancellationException {
					isects.validate();
				}
			};

			int numChildPrims = geom.getNumPrims(7);

			testBox.reset();
			geom.getBoundingBox(testBox);
			// Children whose bounds fail the tester are skipped, but the offset below still
			// advances past their primitives.
			if (tester.test(testBox).positive) {
				IElemSource<Boolean> childVisEdges = visFaceEdges.subset(poffset, numChildPrims);
				geom.pickPoints(childIsects, filter, source, childVisEdges, rayBegin, rayDirN, maxDist, tester);
			}
			poffset += numChildPrims;
		}
	}

	@Override
	public void find(ITest<AABox> tester, IResult<? super FoundPrimitive> result) {
		// MutableInt lets the lambda read the current offset; this holds only if a child reports
		// its results during find, before the increment below.
		MutableInt ixOffset = new MutableInt(0);
		for (IGeom geom : children) {
			IResult<FoundPrimitive> childResult = (foundPrim, ctmt) ->
				result.mark(new FoundPrimitive(ixOffset.val + foundPrim.primIx, foundPrim.prim), ctmt);
			geom.find(tester, childResult);
			ixOffset.val += geom.getNumPrims(7);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		// Primitives are passed on without indices, so no offset is needed.
		for (IGeom geom : children)
			geom.getAll(result);
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		if (children.size() > 1) return; // only single-child groups expose handles
		// An empty group yields no handles either, since the loop does not run.
		for (int m = 0; m < children.size(); m++)
			generateManipHandles(m, handles);
	}

	protected void generateManipHandles(int m, Consumer<? super IHandle> handles) {
		IGeom child = children.get(m);
		// A child that is not manipulatable adds no handles; each of its handles is wrapped with
		// the child's index m.
		if (child instanceof IManipulatable)
			((IManipulatable)child).generateManipHandles(handle -> handles.accept(new Handle(this, m, handle)));
	}

	/**
	 * Keeps the current group in d_geom, replacing it on each edit; t_children is a working copy
	 * of the children that exists only between begin and end.
	 */
	protected static class Handle implements IHandle {
		private GeomGroup d_geom;
		private final int d_ix;
		private final IHandle d_handle;
		private List<IGeom> t_children; // temporary

		/**
		 * @param childIx index of the wrapped handle's geom in the group's children
		 */
		public Handle(GeomGroup geom, int childIx, IHandle handle) {
			d_geom = geom;
			d_ix = childIx;
			d_handle = handle;
		}

		@Override
		public boolean equals(Object obj) {
			// Compares the child index and the wrapped handle, not the group.
			return obj == this ||
				(obj instanceof Handle && ((Handle)obj).d_ix == d_ix && ((Handle)obj).d_handle.equals(d_handle));
		}

		@Override
		public IGeomNode getGeom() {
			return d_handle.getGeom();
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return d_handle.getPickFilter();
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return d_handle.getConstraint(handleLoc);
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
			// Takes the working copy before delegating; modify and end need begin to have run
			// first, since t_children is null otherwise.
			t_children = new ArrayList<>(d_geom.children);
			d_handle.begin(handleLoc, constraint);
		}

		@Override
		public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
			Object mod = d_handle.modify(constraintInfo, newLoc);
			// The wrapped handle's result becomes this group's new state when it is a geom.
			d_geom = modify(mod);
			return d_geom;
		}

		@Override
		public Object end() {
			// Applies the wrapped handle's final result and then drops the working copy.
			d_geom = modify(d_handle.end());
			t_children = null;
			return d_geom;
		}
		
		private GeomGroup modify(Object mod) {
			if (mod instanceof IGeom) {
				// The working list is changed in place, and newGroup copies it into a new group; a
				// result that is not a geom leaves the group unchanged.
				t_children.set(d_ix, (IGeom)mod);
				return d_geom.newGroup(t_children);
			} else return d_geom;
		}
	}
}
