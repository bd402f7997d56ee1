/*
 * Splits face-and-edge models into shells, orients their faces, groups them into solids and
 * classifies how two models overlap. Shells are sets of faces joined through shared edges, found
 * by flood fill. A ray cast starts at a point inside a face and runs along its plane normal, and
 * the parity of its crossings with other faces decides face orientation and which shell directly
 * encloses which. testIntersection tags each model's elements with a group id, merges the two and
 * judges them from shared elements and from inside tests on unshared ones.
 */
package melvotra.geometry.nmt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.Global;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class NmtSolidUtil
{
    /**
     * Only one point inside the face, found through faceModel, is tested, so the answer speaks for
     * the whole face only if the face lies wholly in or out of the solid; no point found gives
     * false.
     */
    public static boolean faceInSolid(Model solid, Model faceModel, Face face)
    {
        var testPoint = faceModel.findPointInFace(face);
        if (testPoint == null)
            return false;
        return solid.contains(testPoint);
    }

    /**
     * Gets face orientation, i.e. whether the face normal points towards out of the solid or the inside.
     * Returns {@code null} if no orientation could be determined.
     */
    public static Predicate<Face> getSolidFaceOrients(Model model)
    {
        // Keyed by identity; a face is queued only when it first enters the map, so each face is
        // visited once.
        Map<Face, Boolean> result = new IdentityHashMap<>();

        var shells = getSolidShells(model);
        for (Set<Face> shell : shells)
        {
            // Tries the shell's faces in order until one ray cast yields an orientation; a cast
            // fails when the ray meets an edge or no point is found in the face.
            Supplier<Pair<Face, Boolean>> getSeedOrient = () ->
            {
                for (Face seedFace : shell)
                {
                    Boolean seedOrient = isOrientedPositive(model, shell, seedFace);
                    if (seedOrient == null)
                        continue;
                    return new Pair<>(seedFace, seedOrient);
                }
                return null;
            };

            var seedOrient = getSeedOrient.get();
            // One shell with no orientable face makes the whole result null, not only that shell.
            if (seedOrient == null)
                return null;
            Deque<Pair<Face, Boolean>> open = new ArrayDeque<>();
            open.addFirst(seedOrient);
            result.put(seedOrient.v1, seedOrient.v2);
            while (!open.isEmpty())
            {
                var forient = open.removeFirst();
                Face face = forient.v1;
                boolean orient = forient.v2;
                for (var loop : forient.v1.edgeLoops)
                {
                    for (var eu : loop.edges)
                    {
                        for (var adjFace : eu.edge.faces)
                        {
                            if (adjFace == face || result.containsKey(adjFace))
                                continue;
                            assert shell.contains(adjFace);
                            var adjUses = adjFace.getUses(eu.edge);
                            // A neighbour that uses the shared edge other than exactly once cannot
                            // be oriented from it, and the whole result is abandoned.
                            if (adjUses.size() != 1)
                                return null;
                            var adjEu = adjUses.get(0);
                            // Edge uses running opposite ways mean consistent winding: eu.orient
                            // true, adjEu.orient false, orient true gives true; both uses true
                            // with orient true gives false, so the neighbour is flipped.
                            boolean adjOrient = (eu.orient != adjEu.orient) == orient;
                            result.put(adjFace, adjOrient);
                            open.addLast(new Pair<>(adjFace, adjOrient));
                        }
                    }
                }
            }
        }

        // Holds because getSolidShells partitions the faces and each shell is flooded fully
        // through edge adjacency.
        assert result.size() == model.getFaces().size();
        assert result.keySet().containsAll(model.getFaces());
        return result::get;
    }

    /**
     * isectedFaces holds one entry per hit, sorted along the ray, and is filled only on request;
     * the counts split hits between faces of the given shell and all other faces.
     */
    private static record RayCast(List<Face> isectedFaces, int nonShellCount, int shellCount) { }

    /**
     * Returns null when no point is found in shellFace, the ray misses the box, or any hit lies on
     * an edge.
     */
    private static RayCast castRay(Model model, Set<Face> shell, Face shellFace, Predicate<Face> allowedIsectFaces, boolean getIntersections)
    {
        Point3d rayp = model.findPointInFace(shellFace);
        if (rayp == null)
            return null;
        var raydir = shellFace.plane.getNormal();
        AABox bounds = model.getBoundingBox();
        assert bounds.contains(rayp, 1e-6);
        double[] rayIsects = Inter3D.rayAABoxIsect(rayp, raydir, bounds.getMin(), bounds.getMax(), 1e-6);
        if (rayIsects == null)
            return null;
        // rayIsects[1] is where the ray leaves the model's bounding box, so p2 lies on the box's
        // far side along the normal.
        var p2 = Util3D.linePoint(rayp, raydir, rayIsects[1]);
        // A start point already at the exit means the ray leaves the box at once, so nothing can
        // be crossed and zero counts are returned.
        if (Model.compare(rayp, p2))
            return new RayCast(Collections.emptyList(), 0, 0);

        var faces = model.findFaces(new LineSegRTreeTest(rayp, p2));
        // The tested segment runs past the box exit to at least parameter 1: an exit at 0.3 tests
        // up to 1, one at 5 up to 10.
        double p2t = Math.max(1, rayIsects[1] * 2);
        LineSeg3D testCurve = new LineSeg3D(rayp, Util3D.linePoint(rayp, raydir, p2t));

        int nonShellCount = 0;
        int shellCount = 0;
        List<Pair<Face, Double>> faceIsects;
        BiConsumer<Face, Double> addIsect;

        if (getIntersections)
        {
            faceIsects = new ArrayList<>();
            addIsect = (f, t) -> faceIsects.add(new Pair<>(f, t));
        }
        else
        {
            faceIsects = Collections.emptyList();
            addIsect = (f, t) -> { };
        }

        // Candidates come from an R-tree query on the segment to the box exit; the cast face is
        // skipped so the ray's own origin is not counted.
        for (Face face : faces)
        {
            if (face == shellFace || !allowedIsectFaces.test(face))
                continue;
            var isects = model.isect(testCurve, face, Filters.acceptAll(Model.FaceClassify.class), 1e-6);
            if (isects.length > 0)
            {
                //a ray through an edge is ambiguous, so the cast is abandoned
                for (var isect : isects)
                {
                    if (isect.v2 == Model.FaceClassify.ON_EDGE)
                        return null;
                    addIsect.accept(face, isect.v1);
                }

                if (shell.contains(face))
                    shellCount += isects.length;
                else
                    nonShellCount += isects.length;
            }
        }

        List<Face> finalFaceIsects = Collections.emptyList();

        if (getIntersections)
        {
            // Sorting by ray parameter lists faces nearest first, which separateSolids needs to
            // find the nearest enclosing shell.
            Collections.sort(faceIsects, (i1, i2) -> Double.compare(i1.v2, i2.v2));
            finalFaceIsects = theUtil.map(faceIsects, i -> i.v1);
        }

        return new RayCast(finalFaceIsects, nonShellCount, shellCount);
    }

    /**
     * @return Whether {@code shellFace}'s orientation agrees with {@code shell}'s outward orientation,
     * or {@code null} if the ray cast from {@code shellFace} failed.
     */
    private static Boolean isOrientedPositive(Model model, Set<Face> shell, Face shellFace)
    {
        var rc = castRay(model, shell, shellFace, Filters.acceptAll(), false);
        if (rc == null)
            return null;

        // No crossings of other shells (exterior) with zero own-shell crossings gives true: the
        // normal points out of an outermost shell. One crossing of another shell with zero own
        // crossings gives false: the shell is a cavity, and the solid's outside lies against its
        // normal.
        boolean exterior = (rc.nonShellCount % 2) == 0;
        boolean evenWithSelf = (rc.shellCount % 2) == 0;
        return exterior == evenWithSelf;
    }

    /**
     * Each connected face set counts as one shell.
     */
    public static Collection<? extends Set<Face>> getSolidShells(Model model)
    {
        return getConnectedFaces(model);
    }

    public static List<? extends Set<Face>> getConnectedFaces(Model model)
    {
        List<Set<Face>> shells = new ArrayList<>();

        Set<Face> closed = new IdentityHashSet<>();
        for (Face seedFace : model.getFaces())
        {
            // A face already placed in an earlier set is skipped; faces are marked when queued, so
            // none is queued twice and each face ends up in exactly one set.
            if (!closed.add(seedFace))
                continue;

            // Insertion-ordered, so each set lists its faces breadth-first from the seed.
            Set<Face> shell = new LinkedIdentityHashSet<>();

            Deque<Face> open = new ArrayDeque<>();
            open.addFirst(seedFace);
            while (!open.isEmpty())
            {
                var face = open.removeFirst();
                shell.add(face);

                for (var loop : face.edgeLoops)
                {
                    for (var eu : loop.edges)
                    {
                        for (var adjFace : eu.edge.faces)
                        {
                            if (adjFace == face)
                                continue;

                            if (closed.add(adjFace))
                                open.addLast(adjFace);
                        }
                    }
                }
            }

            assert !shell.isEmpty();
            shells.add(shell);
        }

        return shells;
    }

    /**
     * Checked exception whose message, as built by validateClosedManifold, is translated and meant
     * for display.
     */
    public static class ManifoldException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public ManifoldException()
        {
            super();
        }

        public ManifoldException(String message)
        {
            super(message);
        }

        public ManifoldException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public ManifoldException(Throwable cause)
        {
            super(cause);
        }
    }

    public static boolean isClosedManifold(Model model, boolean testCoincidentVerts)
    {
        // Meters serve as both source and display unit, since the message is dropped and only
        // whether validation throws matters.
        try { validateClosedManifold(model, testCoincidentVerts, SI.METER, new ConstantUnitSrc(SI.METER)); return true; }
        catch (ManifoldException ex) { return false; }
    }

    public static void validateClosedManifold(Model model, boolean testCoincidentVerts, Unit srcLenUnit, IUnitSrc dispLenUnit) throws ManifoldException
    {
        assert model.getEdges().stream().allMatch(e -> !e.faces.isEmpty());
        assert model.getVerts().stream().allMatch(v -> v.face != null || !v.edges.isEmpty());

        // Converts each coordinate from srcLenUnit to the display unit current when the message is
        // built, then appends that unit.
        Function<Point3d, String> format = p ->
        {
            Unit ulen = dispLenUnit.getUnit();
            return String.format("(%s, %s, %s) %s",
                Global.format(UnitDouble.convert(p.x, srcLenUnit, ulen)),
                Global.format(UnitDouble.convert(p.y, srcLenUnit, ulen)),
                Global.format(UnitDouble.convert(p.z, srcLenUnit, ulen)), ulen);
        };

        // Closed and manifold requires every edge to bound exactly two faces; the message gives
        // the face count and both endpoints.
        for (var edge : model.getEdges())
            if (edge.faces.size() != 2)
                throw new ManifoldException(String.format(
                    Intl.intl("Edge must be connected to exactly 2 faces, but was connected to %1$d: %2$s -> %3$s."),
                    edge.faces.size(), format.apply(edge.v1.loc), format.apply(edge.v2.loc)));

        // A face loop referring to a single vertex that also has edges is a point where the face
        // touches other geometry; checked only on request.
        if (testCoincidentVerts)
            for (Face face : model.getFaces())
                for (FaceLoop loop : face.edgeLoops)
                    if (loop.vert != null && !loop.vert.edges.isEmpty())
                        throw new ManifoldException(String.format(
                            Intl.intl("Model contains a non-manifold spike touching another face at %s."),
                            format.apply(loop.vert.loc)));
    }

    public static List<Solid> separateSolids(Model model)
    {
        if (model.getFaces().isEmpty())
            return Collections.emptyList();

        var shellFaces = getConnectedFaces(model);
        List<Shell> shells = new ArrayList<>(shellFaces.size());
        for (var shellFaceSet : shellFaces)
            shells.add(new Shell(shellFaceSet));

        // A single shell needs no nesting test.
        if (shells.size() == 1)
            return Collections.singletonList(new Solid(Collections.singletonList(shells.get(0))));

        Map<Shell, List<Shell>> shellChildrenMap = new LinkedIdentityHashMap<>();
        Map<Shell, Shell> parentMap = new IdentityHashMap<>();
        // Linear search; each face lies in exactly one shell because the shells come from
        // getConnectedFaces.
        Function<Face, Shell> getShell = face -> shells.stream().filter(s -> s.faces.contains(face)).findFirst().orElse(null);
        for (Shell shell : shells)
        {
            Supplier<Shell> getImmediateParent = () ->
            {
                for (Face seedFace : shell.faces)
                {
                    // The cast ignores this shell's faces, so only other shells are hit; a failed
                    // cast moves on to the shell's next face.
                    var rc = castRay(model, shell.faces, seedFace, Filters.reject(shell.faces), true);
                    if (rc == null)
                        continue;

                    // Insertion order follows the sorted hits, so the first shell hit an odd
                    // number of times is the nearest one enclosing the start point. Example: hits
                    // B, B, P, Q give B=2, skipped as passed through, then P=1, the parent.
                    Map<Shell, Integer> shellIsects = new LinkedIdentityHashMap<>();
                    for (Face isect : rc.isectedFaces)
                    {
                        var isectShell = getShell.apply(isect);
                        assert isectShell != shell;
                        shellIsects.merge(isectShell, 1, Integer::sum);
                    }

                    return shellIsects.entrySet().stream()
                        .filter(e -> e.getValue() % 2 == 1)
                        .findFirst().map(e -> e.getKey()).orElse(null);
                }
                return null;
            };

            // A null parent, from failed casts or no oddly crossed shell, makes the shell
            // top-level.
            var parent = getImmediateParent.get();
            if (parent != null)
            {
                shellChildrenMap.computeIfAbsent(parent, p -> new ArrayList<>()).add(shell);
                parentMap.put(shell, parent);
            }
        }

        List<Solid> result = new ArrayList<>();
        Set<Shell> closed = new IdentityHashSet<>();

        // Each top-level shell with its direct children, its cavities, forms one solid, and shells
        // nested inside those cavities start solids of their own. Example: outer A holding cavity
        // B holding island C gives solids {A, B} and {C}.
        Deque<Shell> open = new ArrayDeque<>(theUtil.filter(shells, s -> !parentMap.containsKey(s)));
        closed.addAll(open);
        while (!open.isEmpty())
        {
            Shell shell = open.removeFirst();
            List<Shell> children = shellChildrenMap.getOrDefault(shell, Collections.emptyList());
            // Marking children keeps them from ever becoming outer shells of another solid.
            closed.addAll(children);

            List<Shell> solidShells = new ArrayList<>(1 + children.size());
            solidShells.add(shell);
            solidShells.addAll(children);
            result.add(new Solid(solidShells));

            for (Shell child : children)
                for (Shell grandChild : shellChildrenMap.getOrDefault(child, Collections.emptyList()))
                    if (closed.add(grandChild))
                        open.addLast(grandChild);
        }

        assert result.stream().flatMap(s -> s.shells.stream()).distinct().count() == shells.size();
        return result;
    }

    public static class Shell
    {
        /**
         * Kept as passed in; shells are compared and keyed by identity.
         */
        public final Set<Face> faces;

        public Shell(Set<Face> faces)
        {
            this.faces = faces;
        }
    }

    public static class Solid
    {
        public final List<Shell> shells;

        public Solid(List<Shell> shells)
        {
            this.shells = shells;
        }
    }

    public static enum IntersectionResult
    {
        INVALID(false),
        NONE(false),
        TOUCHING_FACE(false),
        MODEL2_EDGE_ADJACENT_MODEL1(false),
        MODEL2_VERTEX_ADJACENT_MODEL1(false),
        INTERSECT(true),
        EQUAL(true),
        MODEL1_CONTAINS_MODEL2(true),
        MODEL2_CONTAINS_MODEL1(true);

        /**
         * True where the models share volume or one holds the other, false where they only touch
         * or stay apart.
         */
        public final boolean positive;

        IntersectionResult(boolean positive)
        {
            this.positive = positive;
        }
    }

    public static IntersectionResult testIntersection(Model m1, Model m2, boolean m2Solid, boolean m2Immutable)
    {
        // Boxes apart within 1e-6 rule out any contact without merging.
        if (m1.getBoundingBox().test(m2.getBoundingBox(), 1e-6).negative)
            return IntersectionResult.NONE;

        // At least four faces, the fewest a closed polyhedron has, and every edge bounds either no
        // face or exactly two.
        Predicate<Model> isValidSolid = m -> m.getFaces().size() >= 4
            && m.getEdges(e -> !e.faces.isEmpty() && e.faces.size() != 2).isEmpty();

        if (!isValidSolid.test(m1) || (m2Solid && !isValidSolid.test(m2)))
            return IntersectionResult.INVALID;

        var merged = m1.clone();
        // With m2Immutable false, m2's own elements get their groups overwritten and m2 itself is
        // merged into the copy.
        var m2Mod = m2Immutable ? m2.clone() : m2;
        int m1id = 0, m2id = 1;

        int[] m1idarr = { m1id };
        int[] m2idarr = { m2id };

        // Every element of one model shares the same id array; countShared treats an element whose
        // groups equal {0, 1} as belonging to both models.
        BiConsumer<? super Collection<? extends AModelObj>, int[]> applyObjGroups =
            (objs, ids) -> objs.forEach(e -> e.groups = ids);

        applyObjGroups.accept(merged.getFaces(), m1idarr);
        applyObjGroups.accept(m2Mod.getFaces(), m2idarr);

        // For a solid m2 only faces are tagged, since only faces are tested on that path.
        if (!m2Solid)
        {
            applyObjGroups.accept(merged.getEdges(), m1idarr);
            applyObjGroups.accept(merged.getVerts(), m1idarr);
            applyObjGroups.accept(m2Mod.getEdges(), m2idarr);
            applyObjGroups.accept(m2Mod.getVerts(), m2idarr);
        }

        merged.merge(m2Mod);

        int[] bothIds = { m1id, m2id };
        ToLongFunction<? super Collection<? extends AModelObj>> countShared =
            elements -> elements.stream().filter(f -> NmtUtil.equal(f.groups, bothIds)).count();

        long sharedFaces = countShared.applyAsLong(merged.getFaces());

        // Every face shared means the two solids share one boundary.
        if (m2Solid && sharedFaces == merged.getFaces().size())
            return IntersectionResult.EQUAL;

        //merged faces without intersections means 1 model is entirely inside the other
        BiFunction<Model, Integer, ElementContainment> testFaces = (otherOriginalModel, id) ->
        {
            int numNonShared = 0;
            int numInsideOther = 0;
            for (Face face : merged.getFaces(f -> f.groups.length == 1 && f.groups[0] == id))
            {
                Point3d testPt = merged.findPointInFace(face);
                if (testPt == null)
                    continue;
                numNonShared++;
                if (otherOriginalModel.contains(testPt))
                    numInsideOther++;
            }
            return new ElementContainment(numNonShared, numInsideOther);
        };

        // m2's unshared faces tested against m1.
        ElementContainment f2InsideM1 = testFaces.apply(m1, m2id);

        if (m2Solid)
        {
            if (f2InsideM1.completelyInsideOther())
                return IntersectionResult.MODEL1_CONTAINS_MODEL2;

            ElementContainment f1InsideM2 = testFaces.apply(m2, m1id);
            if (f1InsideM2.completelyInsideOther())
                return IntersectionResult.MODEL2_CONTAINS_MODEL1;

            // No face point of either model lies inside the other, so they are apart or only meet
            // through shared faces.
            if (f2InsideM1.numInsideOther() == 0 && f1InsideM2.numInsideOther() == 0)
                return sharedFaces == 0 ? IntersectionResult.NONE : IntersectionResult.TOUCHING_FACE;

            return IntersectionResult.INTERSECT;
        }
        else
        {
            //test the midpoint of every unshared edge
            BiFunction<Model, Integer, ElementContainment> testEdges = (otherOriginalModel, id) ->
            {
                int numNonShared = 0;
                int numInsideOther = 0;
                for (Edge edge : merged.getEdges(e -> e.groups.length == 1 && e.groups[0] == id))
                {
                    Point3d testPt = edge.curve.get(0.5);
                    numNonShared++;
                    if (otherOriginalModel.contains(testPt))
                        numInsideOther++;
                }
                return new ElementContainment(numNonShared, numInsideOther);
            };

            //test unshared vertices
            BiFunction<Model, Integer, ElementContainment> testVerts = (otherOriginalModel, id) ->
            {
                int numNonShared = 0;
                int numInsideOther = 0;
                for (Vertex vert : merged.getVerts(v -> v.groups.length == 1 && v.groups[0] == id))
                {
                    numNonShared++;
                    if (otherOriginalModel.contains(vert.loc))
                        numInsideOther++;
                }
                return new ElementContainment(numNonShared, numInsideOther);
            };

            var e2InsideM1 = testEdges.apply(m1, m2id);
            var v2InsideM1 = testVerts.apply(m1, m2id);

            // Taken when any non-empty kind of m2 element is not wholly inside m1. Example: if
            // every face of m2 is shared, its face count of unshared faces is 0,
            // completelyInsideOther is false and this branch is taken.
            if ((!m2.getFaces().isEmpty() && !f2InsideM1.completelyInsideOther())
                || (!m2.getEdges().isEmpty() && !e2InsideM1.completelyInsideOther())
                || (!m2.getVerts().isEmpty() && !v2InsideM1.completelyInsideOther()))
            {
                // Nothing of m2 lies inside m1, so the most significant kind of shared element
                // decides: face, then edge, then vertex.
                if (f2InsideM1.numInsideOther() == 0 && e2InsideM1.numInsideOther() == 0
                    && v2InsideM1.numInsideOther() == 0)
                {
                    if (sharedFaces > 0)
                        return IntersectionResult.TOUCHING_FACE;

                    long sharedEdges = countShared.applyAsLong(merged.getEdges());
                    if (sharedEdges > 0)
                        return IntersectionResult.MODEL2_EDGE_ADJACENT_MODEL1;

                    long sharedVerts = countShared.applyAsLong(merged.getVerts());
                    if (sharedVerts > 0)
                        return IntersectionResult.MODEL2_VERTEX_ADJACENT_MODEL1;

                    return IntersectionResult.NONE;
                }

                return IntersectionResult.INTERSECT;
            }

            // Every non-empty kind of m2 element lies wholly inside m1; empty kinds are ignored.
            return IntersectionResult.MODEL1_CONTAINS_MODEL2;
        }
    }

    public static BoxResult fromBox(AABox box)
    {
        return fromBox(box, TransformUtil.IDENTITY);
    }

    /**
     * solid says whether the transformed box still forms a closed six-face model.
     */
    public static record BoxResult(Model rep, boolean solid) { }

    public static BoxResult fromBox(AABox box, ITransform xform)
    {
        // Null, invalid or infinite boxes give null instead of a result.
        if (box == null || !box.isValid() || box.isInfinite())
            return null;

        var model = new Model();
        var ti = xform.getInfo();
        var xformer = ti.getTransformer();

        var faces = box.getFaces();
        for (int m = 0; m < faces.length; m++)
            addPolygon(model, Stream.of(faces[m]).map(p -> xformer.transformNew(p)), m);

        // addPolygon turns a degenerate face into edges or vertices, so fewer than six faces, or a
        // face with more than one id, marks the transformed box as not solid.
        boolean solid = model.getFaces().size() == 6 && model.getFaces().stream().allMatch(f -> f.groups.length == 1);
        return new BoxResult(model, solid);
    }

    private static void addPolygon(Model model, Stream<? extends Point3d> points, int id)
    {
        Point3d[] arr = points.toArray(len -> new Point3d[len]);
        // No points adds nothing.
        if (arr.length == 0) return;

        var plane = Util3D.simplePolygonPlane(List.of(arr), true);
        if (plane == null)
        {
            //degenerate polygon: add its sides as loose edges, or vertices where they collapse
            int[] idarr = { id };
            // Starting from the last point closes the loop, so n points give n sides.
            Point3d prev = arr[arr.length - 1];
            for (int m = 0; m < arr.length; m++)
            {
                Point3d next = arr[m];

                // Sides shorter than 1e-6 (squared 1e-12) collapse to a vertex: points 5e-7 apart
                // give 2.5e-13 and add a vertex at next.
                if (next.distanceSquared(prev) <= 1e-12)
                    model.addVertex(next, idarr);
                else
                    model.addEdge(new LineSeg3D(prev, next), idarr);

                prev = next;
            }

            return;
        }

        model.addPolygonFace(id, plane, arr);
    }
}
