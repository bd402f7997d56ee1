package melvotra.geometry;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

class TriSurfaceTest {
    @Test
    void samplesPointsInProportionToWeight() {
        TriSurface surf = new TriSurface();
        //area weights: 0.5 and 1.5 (a 1x3 right triangle)
        assertTrue(surf.addTri(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0)));
        assertTrue(surf.addTri(new Point3d(0, 0, 5), new Point3d(1, 0, 5), new Point3d(0, 3, 5)));
        assertFalse(surf.addTri(new Point3d(0, 0, 9), new Point3d(1, 1, 9), new Point3d(2, 2, 9)), "empty triangle");
        assertEquals(2.0, surf.totalWeight, 1e-12);

        Supplier<Point3d> gen = surf.getPointGenerator(new Random(3));
        int onSecond = 0, n = 4000;
        for (int m = 0; m < n; m++) {
            Point3d p = gen.get();
            boolean second = p.z == 5;
            assertTrue(second || p.z == 0);
            double ymax = second ? 3 * (1 - p.x) : 1 - p.x;
            assertTrue(p.x >= 0 && p.y >= 0 && p.y <= ymax + 1e-12, "inside its triangle: " + p);
            if (second) onSecond++;
        }
        assertEquals(0.75, onSecond / (double)n, 0.03);

        //explicit weights override area
        TriSurface weighted = new TriSurface();
        weighted.addTri(new TriSurface.Tri(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0), 9));
        weighted.addTri(new TriSurface.Tri(new Point3d(0, 0, 1), new Point3d(1, 0, 1), new Point3d(0, 1, 1), 1));
        gen = weighted.getPointGenerator(new Random(5));
        int onFirst = 0;
        for (int m = 0; m < n; m++)
            if (gen.get().z == 0) onFirst++;
        assertEquals(0.9, onFirst / (double)n, 0.03);
    }
}
