package melvotra.geometry.nmt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.units.ConstantUnitSrc;

class NmtSolidUtilTest {
    /** adds the faces of a box, counter-clockwise seen from outside unless {@code inward}; skips face {@code skip} */
    private static void addBox(Model model, double min, double max, boolean inward, int skip) {
        Point3d[][] faces = new AABox(min, min, min, max, max, max).getFaces();
        for (int m = 0; m < faces.length; m++) {
            if (m == skip) continue;
            List<Point3d> pts = List.of(faces[m]);
            if (inward) pts = pts.reversed();
            model.addPolygonFace(m, Util3D.simplePolygonPlane(pts, true), pts.toArray(new Point3d[0]));
        }
    }

    private static Model cube(double min, double max) {
        Model model = new Model();
        addBox(model, min, max, false, -1);
        return model;
    }

    @Test
    void closedManifold() throws Exception {
        Model cube = cube(0, 1);
        assertEquals(6, cube.getFaces().size());
        assertEquals(12, cube.getEdges().size());
        assertTrue(NmtSolidUtil.isClosedManifold(cube, true));
        NmtSolidUtil.validateClosedManifold(cube, true, SI.METER, new ConstantUnitSrc(SI.MILLIMETER));

        Model open = new Model();
        addBox(open, 0, 1, false, 5);
        assertFalse(NmtSolidUtil.isClosedManifold(open, false));
        var ex = assertThrows(NmtSolidUtil.ManifoldException.class,
            () -> NmtSolidUtil.validateClosedManifold(open, false, SI.METER, new ConstantUnitSrc(SI.MILLIMETER)));
        assertTrue(ex.getMessage().startsWith("Edge must be connected to exactly 2 faces, but was connected to 1"), ex.getMessage());
        assertTrue(ex.getMessage().contains("1000") && ex.getMessage().contains("mm"), ex.getMessage());

        //a pyramid whose apex touches the middle of the cube's top face: a non-manifold spike
        Model spiked = cube(0, 1);
        Model pyramid = new Model();
        Point3d apex = new Point3d(0.5, 0.5, 1);
        Point3d[] base = { new Point3d(0, 0, 2), new Point3d(1, 0, 2), new Point3d(1, 1, 2), new Point3d(0, 1, 2) };
        pyramid.addPolygonFace(0, Util3D.simplePolygonPlane(List.of(base), true), base);
        for (int m = 0; m < 4; m++) {
            List<Point3d> side = List.of(base[(m + 1) % 4], base[m], apex);
            pyramid.addPolygonFace(m + 1, Util3D.simplePolygonPlane(side, true), side.toArray(new Point3d[0]));
        }
        spiked.merge(pyramid);
        assertTrue(NmtSolidUtil.isClosedManifold(spiked, false));
        ex = assertThrows(NmtSolidUtil.ManifoldException.class,
            () -> NmtSolidUtil.validateClosedManifold(spiked, true, SI.METER, new ConstantUnitSrc(SI.CENTIMETER)));
        assertTrue(ex.getMessage().contains("spike") && ex.getMessage().contains("(50, 50, 100) cm"), ex.getMessage());
    }

    @Test
    void separateSolids() {
        Model model = cube(0, 1);
        addBox(model, 3, 4, false, -1);
        assertEquals(2, NmtSolidUtil.getConnectedFaces(model).size());
        assertEquals(2, NmtSolidUtil.getSolidShells(model).size());
        var solids = NmtSolidUtil.separateSolids(model);
        assertEquals(2, solids.size());
        for (var solid : solids) {
            assertEquals(1, solid.shells.size());
            assertEquals(6, solid.shells.get(0).faces.size());
        }

        //a cube with a cubic void: one solid of two shells
        Model hollow = cube(0, 10);
        addBox(hollow, 4, 6, true, -1);
        solids = NmtSolidUtil.separateSolids(hollow);
        assertEquals(1, solids.size());
        assertEquals(2, solids.get(0).shells.size());
    }

    @Test
    void faceInSolidAndOrients() {
        Model solid = cube(0, 2);
        Model faces = new Model();
        Point3d[] in = { new Point3d(0.5, 0.5, 1), new Point3d(1.5, 0.5, 1), new Point3d(1.5, 1.5, 1) };
        Point3d[] out = { new Point3d(0.5, 0.5, 3), new Point3d(1.5, 0.5, 3), new Point3d(1.5, 1.5, 3) };
        Face inFace = faces.addPolygonFace(0, Util3D.simplePolygonPlane(List.of(in), true), in);
        Face outFace = faces.addPolygonFace(1, Util3D.simplePolygonPlane(List.of(out), true), out);
        assertTrue(NmtSolidUtil.faceInSolid(solid, faces, inFace));
        assertFalse(NmtSolidUtil.faceInSolid(solid, faces, outFace));

        Predicate<Face> orients = NmtSolidUtil.getSolidFaceOrients(solid);
        assertTrue(solid.getFaces().stream().allMatch(orients));

        //a cube with a void: the void's faces, built facing into the void, point out of the material;
        //a reversed outer face does not
        Model hollow = new Model();
        Point3d[][] outer = new AABox(0, 0, 0, 10, 10, 10).getFaces();
        Face reversed = null;
        for (int m = 0; m < 6; m++) {
            List<Point3d> pts = m == 2 ? List.of(outer[m]).reversed() : List.of(outer[m]);
            Face f = hollow.addPolygonFace(m, Util3D.simplePolygonPlane(pts, true), pts.toArray(new Point3d[0]));
            if (m == 2) reversed = f;
        }
        addBox(hollow, 4, 6, true, -1);
        orients = NmtSolidUtil.getSolidFaceOrients(hollow);
        for (Face face : hollow.getFaces())
            assertEquals(face != reversed, orients.test(face));
    }

    @Test
    void testIntersectionSplitsCrossingFaces() {
        Model cube = NmtSolidUtil.fromBox(new AABox(0, 0, 0, 2, 2, 2)).rep();
        BiFunction<AABox, Boolean, NmtSolidUtil.IntersectionResult> test = (box, solid) ->
            NmtSolidUtil.testIntersection(cube, NmtSolidUtil.fromBox(box).rep(), solid, true);
        assertEquals(NmtSolidUtil.IntersectionResult.EQUAL, test.apply(new AABox(0, 0, 0, 2, 2, 2), true));
        //no face centre of either box is inside the other: found only once the faces are split
        assertEquals(NmtSolidUtil.IntersectionResult.INTERSECT, test.apply(new AABox(1, 1, 1, 3, 3, 3), true));
        assertEquals(NmtSolidUtil.IntersectionResult.MODEL1_CONTAINS_MODEL2, test.apply(new AABox(0, 0.5, 0.5, 1, 1, 1), true));
        assertEquals(NmtSolidUtil.IntersectionResult.MODEL2_CONTAINS_MODEL1, test.apply(new AABox(-1, -1, -1, 3, 3, 3), true));
        assertEquals(NmtSolidUtil.IntersectionResult.TOUCHING_FACE, test.apply(new AABox(2, 0.5, 0.5, 4, 1.5, 1.5), true));
        assertEquals(NmtSolidUtil.IntersectionResult.NONE, test.apply(new AABox(2, 2, 0, 4, 4, 2), true));
        assertEquals(NmtSolidUtil.IntersectionResult.NONE, test.apply(new AABox(5, 5, 5, 6, 6, 6), true));
        //a flat box (one face) lying on the cube's side, and one crossing it
        assertEquals(NmtSolidUtil.IntersectionResult.TOUCHING_FACE, test.apply(new AABox(2, 0, 0, 2, 1, 1), false));
        assertEquals(NmtSolidUtil.IntersectionResult.INTERSECT, test.apply(new AABox(1, -1, -1, 1, 3, 3), false));
        //a segment (degenerate box) lying on a side, and a point in a side
        assertEquals(NmtSolidUtil.IntersectionResult.MODEL2_EDGE_ADJACENT_MODEL1, test.apply(new AABox(2, 0.5, 0.5, 2, 0.5, 1.5), false));
        assertEquals(NmtSolidUtil.IntersectionResult.MODEL2_VERTEX_ADJACENT_MODEL1, test.apply(new AABox(1, 0, 1, 1, 0, 1), false));
        assertEquals(6, cube.getFaces().size(), "cube left unchanged");
    }
}
