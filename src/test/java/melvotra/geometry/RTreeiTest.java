package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.vecmath.Point3i;

import org.junit.jupiter.api.Test;

import melvotra.geometry.search.Containment;

class RTreeiTest {
    @Test
    void boxRules() {
        AABoxi a = new AABoxi(0, 0, 0, 10, 10, 10);
        AABoxi b = new AABoxi(5, 5, 5, 15, 15, 15);
        assertEquals(Containment.INTERSECTS, a.test(b));
        assertEquals(Containment.INSIDE, a.test(new AABoxi(1, 1, 1, 2, 2, 2)));
        assertEquals(Containment.OUTSIDE, a.test(new AABoxi(11, 0, 0, 12, 1, 1)));
        assertTrue(a.intersects(new AABoxi(10, 10, 10, 20, 20, 20)));
        assertFalse(a.intersectsInner(new AABoxi(10, 10, 10, 20, 20, 20)));

        AABoxi union = new AABoxi(a);
        union.add(b);
        assertEquals(new AABoxi(0, 0, 0, 15, 15, 15), union);
        assertTrue(union.contains(new Point3i(15, 0, 7)));
        assertFalse(union.innerPt(new Point3i(15, 0, 7)));
        assertFalse(new AABoxi().isValid());
        assertEquals(new AABoxi(-3, -3, -3, 3, 3, 3), new AABoxi().ensureValidSize(3, 1));
        assertEquals(new AABoxi(0, -1, 0, 4, 1, 4), new AABoxi(0, 0, 0, 4, 0, 4).ensureValidSize(3, 1));
    }

    @Test
    void findsItemsWhoseBoxesMeetQuery() {
        RTreei<Integer> tree = new RTreei<>(2, 5);
        Map<Integer, AABoxi> boxes = new HashMap<>();
        Random r = new Random(7);
        for (int m = 0; m < 300; m++) {
            int x = r.nextInt(1000), y = r.nextInt(1000), z = r.nextInt(1000);
            AABoxi box = new AABoxi(x, y, z, x + r.nextInt(40), y + r.nextInt(40), z + r.nextInt(40));
            boxes.put(m, box);
            tree.insert(m, box);
        }
        AABoxi all = new AABoxi();
        boxes.values().forEach(all::add);
        assertEquals(all, tree.getBoundingBox());

        AABoxi query = new AABoxi(200, 300, 100, 600, 700, 800);
        Set<Integer> found = new TreeSet<>(), inside = new TreeSet<>();
        tree.find(query, (item, ctmt) -> {
            assertTrue(found.add(item), "found once");
            assertEquals(query.test(boxes.get(item)), ctmt);
            if (ctmt == Containment.INSIDE) inside.add(item);
        });
        Set<Integer> expected = new TreeSet<>();
        boxes.forEach((item, box) -> { if (query.intersects(box)) expected.add(item); });
        assertEquals(expected, found);
        assertFalse(inside.isEmpty());

        RTreei<Integer> clone = tree.clone(Map.of(5, -5));
        Set<Integer> cloneAll = new TreeSet<>();
        clone.find(AABoxi.largest(), (item, ctmt) -> cloneAll.add(item));
        assertEquals(300, cloneAll.size());
        assertTrue(cloneAll.contains(-5) && !cloneAll.contains(5));
    }
}
