package melvotra.delaunay;

import javax.vecmath.Point2d;

/**
 * The result of a triangulation: its points, and its triangles as triples of point indices,
 * each triangle with a colour index (0-3).
 */
public class TriangulatorInfo {
    public final Point2d[] points;
    public final int[] triangles;
    public final int[] colors;

    public TriangulatorInfo(Point2d[] points, int[] triangles, int[] colors) {
        this.points = points;
        this.triangles = triangles;
        this.colors = colors;
    }
}
