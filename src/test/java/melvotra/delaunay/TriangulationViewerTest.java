package melvotra.delaunay;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;

class TriangulationViewerTest {
    private static final Color[] COLORS = {
        new Color(207, 226, 172), new Color(184, 211, 136), new Color(161, 196, 104), new Color(131, 177, 66) };

    /** @return pixel counts of the 4 triangle colours, then of red (Voronoi cells) */
    private static int[] paintCounts(TriangulationViewer viewer) {
        viewer.setBounds(0, 0, 400, 400);
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        viewer.paint(g);
        g.dispose();
        int[] counts = new int[5];
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++) {
                int rgb = img.getRGB(x, y) & 0xFFFFFF;
                for (int c = 0; c < 4; c++)
                    if (rgb == (COLORS[c].getRGB() & 0xFFFFFF)) counts[c]++;
                if (rgb == 0xFF0000) counts[4]++;
            }
        return counts;
    }

    private static void copySample(String name) throws Exception {
        try (InputStream in = TriangulationViewerTest.class.getResourceAsStream(name)) {
            Files.copy(in, Path.of(name), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    void readsTriangleDataFromWorkingFolderAndReloadsOnR() throws Exception {
        Path tri = Path.of("triangle.data"), vor = Path.of("voronoi.data");
        //keep what the working folder holds
        byte[] oldTri = Files.exists(tri) ? Files.readAllBytes(tri) : null;
        byte[] oldVor = Files.exists(vor) ? Files.readAllBytes(vor) : null;
        try {
            copySample("triangle.data");
            copySample("voronoi.data");
            TriangulationViewer viewer = new TriangulationViewer();
            int[] counts = paintCounts(viewer);
            for (int c = 0; c < 4; c++)
                assertTrue(counts[c] > 1000, "colour " + c + " drawn");
            assertTrue(counts[4] > 100, "Voronoi cell drawn");

            //R reloads: now only triangles of colour 3, and no Voronoi cells
            Files.writeString(tri, "3\n0,0\n4,0\n0,4\n1\n0 1 2 3\n");
            Files.delete(vor);
            KeyEvent r = new KeyEvent(viewer, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_R, 'r');
            for (KeyListener l : viewer.getKeyListeners()) l.keyPressed(r);
            counts = paintCounts(viewer);
            assertEquals(0, counts[0] + counts[1] + counts[2]);
            assertTrue(counts[3] > 10000);
            assertEquals(0, counts[4], "old Voronoi cells are gone");
        }
        finally {
            Files.deleteIfExists(tri);
            Files.deleteIfExists(vor);
            if (oldTri != null) Files.write(tri, oldTri);
            if (oldVor != null) Files.write(vor, oldVor);
        }
    }

    @Test
    void showsTriangulatorInfo() {
        Point2d[] pts = { new Point2d(0, 0), new Point2d(1, 0), new Point2d(1, 1), new Point2d(0, 1) };
        TriangulatorInfo ti = new TriangulatorInfo(pts, new int[] { 0, 1, 2, 0, 2, 3 }, new int[] { 1, 2 });
        int[] counts = paintCounts(new TriangulationViewer(ti));
        Map<Integer, Integer> drawn = new TreeMap<>();
        for (int c = 0; c < 4; c++)
            if (counts[c] > 1000) drawn.put(c, counts[c]);
        assertEquals("[1, 2]", drawn.keySet().toString());
        //the two halves of the square are the same size
        assertEquals(1, drawn.get(1) / (double)drawn.get(2), 0.05);
    }
}
