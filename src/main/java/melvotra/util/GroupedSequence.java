package melvotra.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Tree node whose children are keyed by id and ordered by seq. Seq values may have gaps, and only
 * the add(int, Object) path avoids duplicates.
 */
public class GroupedSequence
{
	public final String    		id;
	public final int       		seq;
	public final Object    	data;
	
	private final 
	Map<String, GroupedSequence> 	d_nodes;

	/**
	 * Create a node in a tree hierarchy
	 * @param name    - name of node
	 * @param seq     - sequence of node in parent branch
	 * @param data    - custom data to attach to node
	 */
	public GroupedSequence(String  name, 
						int     seq, 
						Object  data)
	{
		this.id = name;
		this.seq = seq;
		this.data = data;
		
		d_nodes = new HashMap<> ();
	}
	
	/**
	 * Add (link) sub-sequence to this branch using the node's own sequence number
	 * @param node
	 */
	public GroupedSequence add(GroupedSequence node)
	{
		// Duplicate ids are caught only with assertions on. Otherwise put silently replaces the
		// existing child.
		assert (! d_nodes.containsKey(node.id)) : "Duplicate id";
		d_nodes.put(node.id, node);
		return node;
	}
	
	/**
	 * Create grouped sequence node and link to branch at specific order number
	 * @param id
	 * @param seq
	 * @param data
	 */
	public GroupedSequence add(String id, int seq, Object data)
	{
		GroupedSequence node = new GroupedSequence(id, seq, data);
		return add (node);
	}

	/**
	 * Create grouped sequence node and link to branch at next order number
	 * @param id
	 * @param data
	 */
	public GroupedSequence add(String id, Object data)
	{
		// Appends after the current maximum and never reuses gaps: with children at 0 and 5 the
		// new node gets 6.
		return add(id, localMaxSeq(), data);
	}
	
	/**
	 * Create grouped sequence node, assign unique id and link to branch at the given order number,
	 * or the next free one above it
	 * @param data
	 */
	public GroupedSequence add(int seq, Object data)
	{
		// Takes the first seq at or above the requested one that no child uses.
		return add(UUID.randomUUID().toString(), nextSeq(seq), data);
	}
	
	/**
	 * Create grouped sequence node, assign unique id and link to branch at next order number
	 * @param data
	 */
	public GroupedSequence add(Object data)
	{
		return add(UUID.randomUUID().toString(), localMaxSeq(), data);
	}
	
	public GroupedSequence addAll(int startSeq, Object... data)
	{
		int nextSeq = startSeq;
		for (Object obj : data)
			nextSeq = this.add(nextSeq, obj).seq + 1;
		return this;
	}
	
	public GroupedSequence addAll(GroupedSequence... data)
	{
		for (GroupedSequence subNode : data)
			add (subNode);
		return this;
	}
	
	/**
	 * Calculate next available seq at suggested seq.  If suggested seq not available, increase until free.
	 * @param n - starting suggestion
	 * @return
	 */
	private int nextSeq(int n)
	{
		// binarySearch needs the seqs sorted.
		Integer[] existing = d_nodes.values().stream().map(node -> node.seq).sorted()
				.toArray(size -> new Integer[size]);
		
		// Decremented first so the pre-increment in the loop tests n itself.
		n -= 1; // startup counter at calculated start number
		
		while (0 <= Arrays.binarySearch(existing, ++n))
		;
			
		return n;
	}

	/**
	 * @return One past the max seq# of the child nodes, or 0 if there are none
	 */
	private int localMaxSeq()
	{
		Optional<GroupedSequence> max = d_nodes.values().stream().max(Comparator.comparingInt(node -> node.seq));
		return max.isPresent() ? max.get().seq + 1 : 0;
	}
	
	public GroupedSequence getNode(String id)
	{
		// With assertions off, an unknown id returns null.
		assert d_nodes.containsKey(id) : "Node ID not found.";
		return d_nodes.get(id);
	}
	
	/**
	 * Adds node if not present (checking with ids only).  Does NOT merge two nodes!
	 * @param newNode
	 * @return newNode provided or one exising with same id
	 */
	public GroupedSequence getOrAdd(GroupedSequence newNode)
	{
		GroupedSequence node = d_nodes.get(newNode.id);
		if (node != null)
			return node;
		else
		{
			add(newNode);
			return newNode;
		}
	}
	
	public List<GroupedSequence> getChildNodes()
	{
		List<GroupedSequence> sorted = new ArrayList<GroupedSequence>(d_nodes.values());
		// Children with equal seq come out in HashMap order, which is unspecified.
		Collections.sort(sorted, (a, b) -> Integer.compare(a.seq, b.seq));
		return sorted;
	}
	
	/**
	 *
	 * @return Child nodes ordered by descending seq, so that pushing them onto a stack
	 * yields them in ascending order (see traverse())
	 */
	private List<GroupedSequence> getNodesRev()
	{
		List<GroupedSequence> sorted = new ArrayList<GroupedSequence>(d_nodes.values());
		Collections.sort(sorted, (a, b) -> -Integer.compare(a.seq, b.seq));
		return sorted;
	}
	
	/**
	 * Depth first (pre-order) traverse of this and all sub nodes, calling func for each
	 * @param func
	 */
	public void traverse(Consumer<Triplet> func)
	{
		Deque<Triplet> queue = new ArrayDeque<Triplet>();
		// The root is visited at level 0 with a null parent.
		queue.add(new Triplet(0, null, this));
		while (! queue.isEmpty())
		{
			Triplet obj = queue.removeFirst(); // pop
			func.accept(obj);// visit
			// Children are pushed onto the front highest seq first, so the lowest seq is popped
			// next, giving pre-order in ascending seq.
			obj.current
				.getNodesRev().forEach( // attach the kids
					child -> queue.addFirst(new Triplet(obj.level + 1, obj.current, child))
								);
		}
	}
	
	public <T> void traverseByType(final Class<T> type, BiConsumer<Triplet, T> func)
	{
		traverse( trip -> {
			if (type.isInstance(trip.current.data))
				func.accept(trip, type.cast(trip.current.data));
		});
	}
	
	public static class Triplet
	{
		public final int level;
		public final GroupedSequence  parent;
		public final GroupedSequence  current;

		public Triplet(int level, GroupedSequence parent, GroupedSequence current)
		{
			this.level = level;
			this.parent = parent;
			this.current = current;
		}
	}
	
	@Override
	public String toString()
	{
		return id;
	}
	
	public String toStringTree()
	{
		StringBuilder sb = new StringBuilder();
		traverse( t -> { 
			// Right-aligns seq in a field 3 * level wide: level 2, seq 7 -> "     7".
			String seq = t.level > 0 ?
							String.format("%" + (3 * t.level) + "s", t.current.seq) : 
								String.valueOf(t.current.seq);
			String clazz = t.current.data != null ? t.current.data.getClass().getSimpleName() : "null";
			String line = String.format("%s: %s (%s)%n", seq, t.current.id, clazz);
			sb.append(line);
		});
		return sb.toString();
	}
}
