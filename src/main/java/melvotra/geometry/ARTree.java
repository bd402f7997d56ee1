package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

/**
 * R-tree (Guttman, quadratic split) of items, each stored with its bounding volume.
 * @param <T> item type
 * @param <V> bounding volume type
 */
public abstract class ARTree<T, V extends ISearchVol> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** a tree node; an item entry when {@code kids} is null */
	private static class Node<T, V> implements Serializable {
		private static final long serialVersionUID = 1L;
		V vol;
		T item;
		List<Node<T, V>> kids;
		boolean leaf;
		Node<T, V> parent;
	}

	private final int d_minFill;
	private final int d_maxFill;
	private Node<T, V> d_root;

	protected ARTree() {
		this(3, 8);
	}

	protected ARTree(int minFill, int maxFill) {
		assert minFill >= 1 && minFill <= maxFill / 2;
		d_minFill = minFill;
		d_maxFill = maxFill;
	}

	public int getMinFill() {
		return d_minFill;
	}

	public int getMaxFill() {
		return d_maxFill;
	}

	/** add the volume of all items to {@code bb} */
	public void getBoundingBox(V bb) {
		if (d_root != null) bb.add(d_root.vol);
	}

	@SuppressWarnings("unchecked")
	private V copy(V vol) {
		return (V)vol.clone();
	}

	private V union(V a, V b) {
		V u = copy(a);
		u.add(b);
		return u;
	}

	/** Adds {@code item}, bounded by {@code vol} (copied). */
	public void insert(T item, V vol) {
		Node<T, V> entry = new Node<>();
		entry.item = item;
		entry.vol = copy(vol);

		if (d_root == null) {
			d_root = newNode(true);
		}
		Node<T, V> node = d_root;
		while (!node.leaf) {
			Node<T, V> best = null;
			double bestGrowth = 0, bestVol = 0;
			for (Node<T, V> kid : node.kids) {
				double kidVol = kid.vol.volumeEps();
				double growth = union(kid.vol, vol).volumeEps() - kidVol;
				if (best == null || growth < bestGrowth || (growth == bestGrowth && kidVol < bestVol)) {
					best = kid;
					bestGrowth = growth;
					bestVol = kidVol;
				}
			}
			node = best;
		}
		addKid(node, entry);

		//split overfull nodes and widen volumes up to the root
		while (node != null) {
			Node<T, V> parent = node.parent;
			if (node.kids.size() > d_maxFill) {
				Node<T, V> sibling = split(node);
				if (parent == null) {
					parent = newNode(false);
					addKid(parent, node);
					d_root = parent;
				}
				addKid(parent, sibling);
			}
			refit(node);
			node = parent;
		}
	}

	private Node<T, V> newNode(boolean leaf) {
		Node<T, V> node = new Node<>();
		node.kids = new ArrayList<>(d_maxFill + 1);
		node.leaf = leaf;
		return node;
	}

	private static <T, V> void addKid(Node<T, V> node, Node<T, V> kid) {
		node.kids.add(kid);
		kid.parent = node;
	}

	/** moves part of {@code node}'s kids into a new sibling node, which is returned */
	private Node<T, V> split(Node<T, V> node) {
		List<Node<T, V>> rest = new ArrayList<>(node.kids);
		node.kids.clear();
		Node<T, V> sibling = newNode(node.leaf);

		//seeds: the pair wasting the most volume together
		int s1 = 0, s2 = 1;
		double worst = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < rest.size(); i++) {
			for (int j = i + 1; j < rest.size(); j++) {
				V a = rest.get(i).vol, b = rest.get(j).vol;
				double waste = union(a, b).volumeEps() - a.volumeEps() - b.volumeEps();
				if (waste > worst) {
					worst = waste;
					s1 = i;
					s2 = j;
				}
			}
		}
		Node<T, V> seed2 = rest.remove(s2);
		Node<T, V> seed1 = rest.remove(s1);
		addKid(node, seed1);
		addKid(sibling, seed2);
		V vol1 = copy(seed1.vol), vol2 = copy(seed2.vol);

		while (!rest.isEmpty()) {
			if (node.kids.size() + rest.size() <= d_minFill || sibling.kids.size() + rest.size() <= d_minFill) {
				Node<T, V> target = node.kids.size() + rest.size() <= d_minFill ? node : sibling;
				for (Node<T, V> kid : rest) addKid(target, kid);
				break;
			}
			//next: the entry with the strongest preference for one group
			int bestIx = 0;
			double bestDiff = -1, bestG1 = 0, bestG2 = 0;
			for (int i = 0; i < rest.size(); i++) {
				V v = rest.get(i).vol;
				double g1 = union(vol1, v).volumeEps() - vol1.volumeEps();
				double g2 = union(vol2, v).volumeEps() - vol2.volumeEps();
				if (Math.abs(g1 - g2) > bestDiff) {
					bestDiff = Math.abs(g1 - g2);
					bestIx = i;
					bestG1 = g1;
					bestG2 = g2;
				}
			}
			Node<T, V> kid = rest.remove(bestIx);
			boolean toFirst = bestG1 != bestG2 ? bestG1 < bestG2
				: vol1.volumeEps() != vol2.volumeEps() ? vol1.volumeEps() < vol2.volumeEps()
				: node.kids.size() <= sibling.kids.size();
			addKid(toFirst ? node : sibling, kid);
			(toFirst ? vol1 : vol2).add(kid.vol);
		}
		refit(sibling);
		return sibling;
	}

	/** sets a node's volume to the union of its kids' */
	private void refit(Node<T, V> node) {
		node.vol = copy(node.kids.get(0).vol);
		for (Node<T, V> kid : node.kids) node.vol.add(kid.vol);
	}

	/**
	 * Passes to {@code result} every item whose volume {@code test} finds positive, with that containment.
	 */
	public void find(ITest<? super V> test, IResult<? super T> result) {
		if (d_root != null) find(d_root, test, result);
	}

	private void find(Node<T, V> node, ITest<? super V> test, IResult<? super T> result) {
		for (Node<T, V> kid : node.kids) {
			Containment ctmt = test.test(kid.vol);
			if (ctmt.negative) continue;
			if (kid.kids == null) result.mark(kid.item, ctmt);
			else if (ctmt == Containment.INSIDE) markAll(kid, result);
			else find(kid, test, result);
		}
	}

	private void markAll(Node<T, V> node, IResult<? super T> result) {
		for (Node<T, V> kid : node.kids) {
			if (kid.kids == null) result.mark(kid.item, Containment.INSIDE);
			else markAll(kid, result);
		}
	}

	/**
	 * Copies this tree into the empty tree {@code result}, replacing each item by its entry in {@code cloneMap} if any.
	 */
	protected void clone(ARTree<T, V> result, Map<T, T> cloneMap) {
		result.d_root = d_root == null ? null : cloneNode(d_root, null, cloneMap);
	}

	private Node<T, V> cloneNode(Node<T, V> node, Node<T, V> parent, Map<T, T> cloneMap) {
		Node<T, V> copy = new Node<>();
		copy.vol = copy(node.vol);
		copy.parent = parent;
		copy.leaf = node.leaf;
		if (node.kids == null) {
			copy.item = cloneMap.getOrDefault(node.item, node.item);
		}
		else {
			copy.kids = new ArrayList<>(d_maxFill + 1);
			for (Node<T, V> kid : node.kids) copy.kids.add(cloneNode(kid, copy, cloneMap));
		}
		return copy;
	}
}
