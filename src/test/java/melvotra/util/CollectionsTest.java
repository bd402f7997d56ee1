package melvotra.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SequencedSet;

import org.junit.jupiter.api.Test;

/** The collection helpers. */
class CollectionsTest {
	@Test
	void setMetricsCountsByType() {
		SetMetrics sm = new SetMetrics(List.of("a", "b", 1, 2.5), false);
		assertEquals(2, sm.getNum(String.class));
		assertEquals(2, sm.getNum(Number.class));
		assertEquals(Set.of(1, 2.5), sm.<Number>filter(Number.class));
		assertTrue(sm.containsAny(Integer.class, i -> i == 1));
		assertFalse(sm.isExclusive(String.class));
		sm.remove(1);
		sm.remove(2.5);
		assertTrue(sm.isExclusive(String.class, s -> !s.isEmpty()));
		assertEquals(2, sm.flatten().size());
		assertEquals(sm, sm.clone());
	}

	@Test
	void identitySetsAndPairs() {
		String a1 = new String("a"), a2 = new String("a");
		assertEquals(1, Sets.fromArrayHS(a1, a2).size());
		assertEquals(2, Sets.fromArrayIHS(a1, a2).size(), "identity sets keep equal but distinct objects");
		assertEquals(List.of(a2, a1), new ArrayList<>(Sets.fromArrayLIHS(a2, a1, a2)));
		assertEquals(Set.of("x", "y", "z"), Sets.appendLHS(List.of("x"), "y", "z"));

		assertEquals(new UnorderedPair<>(1, "x"), new UnorderedPair<>("x", 1));
		assertEquals(new UnorderedPair<>(1, "x").hashCode(), new UnorderedPair<>("x", 1).hashCode());
		assertTrue(theUtil.equal(new UnorderedPair<>(1, 2), new UnorderedPair<>(2, 1)));
	}

	@Test
	void weakHashSetDropsCollectedMembers() throws InterruptedException {
		WeakHashSet<Object> set = new WeakHashSet<>();
		Object kept = new Object();
		set.add(kept);
		set.add(new Object());
		for (int m = 0; m < 100 && set.size() > 1; m++) {
			byte[][] garbage = new byte[16][1 << 16];
			System.gc();
			Thread.sleep(10 + garbage.length);
		}
		assertEquals(Set.of(kept), Set.copyOf(set));
	}

	@Test
	void mappedAndFilteredViews() {
		SequencedSet<Object> base = new LinkedHashSet<>(List.of(1, "two", 3, 4));
		var ints = new FilteredSequencedCollection<>(base, Integer.class, i -> i != 4);
		assertEquals(List.of(1, 3), new ArrayList<>(ints));
		assertEquals(List.of(3, 1), new ArrayList<>(ints.reversed()));
		assertEquals(2, ints.size());
		assertTrue(ints.contains(3));
		assertFalse(ints.contains(4));
		assertThrows(UnsupportedOperationException.class, () -> ints.add(5));

		SequencedSet<Integer> nums = new LinkedHashSet<>(List.of(1, 2));
		var strs = new MappedSequencedCollection<Integer, String>(nums, String::valueOf, Integer::valueOf, String.class);
		assertEquals(List.of("1", "2"), new ArrayList<>(strs));
		assertTrue(strs.add("3"));
		assertTrue(strs.contains("3"));
		assertTrue(strs.remove("1"));
		assertEquals(Set.of(2, 3), nums, "changes go through to the base set");
		assertEquals(List.of("3", "2"), new ArrayList<>(strs.reversed()));
	}

	@Test
	void groupedSequenceTraversesInOrder() {
		GroupedSequence root = new GroupedSequence("root", 0, null);
		GroupedSequence file = root.add("file", 5, "File");
		root.add("edit", 2, "Edit");
		file.add("open", "Open");
		file.add("save", "Save");
		file.addAll(0, 7, 8);
		List<String> order = new ArrayList<>();
		root.traverse(t -> order.add(t.level + ":" + t.current.data));
		assertEquals(List.of("0:null", "1:Edit", "1:File", "2:Open", "2:Save", "2:7", "2:8"), order);
		List<String> strings = new ArrayList<>();
		root.traverseByType(String.class, (t, s) -> strings.add(s));
		assertEquals(List.of("Edit", "File", "Open", "Save"), strings);
		assertSame(file, root.getOrAdd(new GroupedSequence("file", 9, null)));
	}
}
