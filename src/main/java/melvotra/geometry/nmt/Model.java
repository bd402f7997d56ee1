package melvotra.geometry.nmt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ARTree;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.ITest;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;

/**
 * Non-manifold boundary model: vertices, straight edges and planar faces bounded by loops of edges.
 * Any number of faces may share an edge. Coincident vertices (within {@link #TOL}), edges between the same
 * vertices and faces with the same boundary are kept once, with the union of their group ids.
 * Faces are indexed in an R-tree for {@link #findFaces}.
 */
public class Model
{
    /** distance below which points coincide */
    public static final double TOL = 1e-6;

    /** where a point lies relative to a face */
    public static enum FaceClassify
    {
        OUTSIDE,
        /** on the face's boundary (an edge or vertex) */
        ON_EDGE,
        INSIDE
    }

    private static class Tree<T> extends ARTree<T, AABox>
    {
        private static final long serialVersionUID = 1L;
    }

    /** ray directions for {@link #contains}, tried in turn while a ray is ambiguous */
    private static final Vector3d[] s_rayDirs = {
        Util3D.normalize(new Vector3d(0.5773, 0.6124, 0.5401)),
        Util3D.normalize(new Vector3d(-0.3271, 0.8819, 0.3395)),
        Util3D.normalize(new Vector3d(0.7071, -0.1913, -0.6801)),
        Util3D.normalize(new Vector3d(-0.4243, -0.5657, 0.7071)),
        Util3D.normalize(new Vector3d(0.1237, 0.2474, -0.9610)),
    };

    private final List<Vertex> d_verts = new ArrayList<>();
    private final List<Edge> d_edges = new ArrayList<>();
    private final List<Face> d_faces = new ArrayList<>();
    private final Tree<Vertex> d_vertTree = new Tree<>();
    private Tree<Face> d_faceTree = new Tree<>();
    private final AABox d_bounds = new AABox();

    public static boolean compare(Point3d p1, Point3d p2)
    {
        return p1.distanceSquared(p2) <= TOL * TOL;
    }

    public List<Vertex> getVerts()
    {
        return Collections.unmodifiableList(d_verts);
    }

    public List<Vertex> getVerts(Predicate<? super Vertex> filter)
    {
        return d_verts.stream().filter(filter).collect(Collectors.toList());
    }

    public List<Edge> getEdges()
    {
        return Collections.unmodifiableList(d_edges);
    }

    public List<Edge> getEdges(Predicate<? super Edge> filter)
    {
        return d_edges.stream().filter(filter).collect(Collectors.toList());
    }

    public List<Face> getFaces()
    {
        return Collections.unmodifiableList(d_faces);
    }

    public List<Face> getFaces(Predicate<? super Face> filter)
    {
        return d_faces.stream().filter(filter).collect(Collectors.toList());
    }

    /** @return a copy of the bounds of all vertices */
    public AABox getBoundingBox()
    {
        return new AABox(d_bounds);
    }

    /** @return the faces whose bounds {@code test} finds positive */
    public List<Face> findFaces(ITest<AABox> test)
    {
        List<Face> faces = new ArrayList<>();
        d_faceTree.find(test, (face, ctmt) -> faces.add(face));
        return faces;
    }

    private static AABox pointBox(Point3d p, double tol)
    {
        return new AABox(p.x - tol, p.y - tol, p.z - tol, p.x + tol, p.y + tol, p.z + tol);
    }

    /** @return the vertex at {@code p}, made if there is none */
    private Vertex getVertex(Point3d p)
    {
        Vertex[] found = { null };
        d_vertTree.find(pointBox(p, TOL), (v, ctmt) ->
        {
            if (found[0] == null && compare(v.loc, p))
                found[0] = v;
        });
        if (found[0] != null)
            return found[0];

        Vertex v = new Vertex(new Point3d(p));
        d_verts.add(v);
        d_vertTree.insert(v, pointBox(v.loc, 0));
        d_bounds.add(v.loc);
        return v;
    }

    /** @return the edge between the two vertices, made if there is none */
    private Edge getEdge(Vertex v1, Vertex v2)
    {
        assert v1 != v2;
        for (Edge e : v1.edges)
            if (e.other(v1) == v2)
                return e;

        Edge e = new Edge(v1, v2);
        v1.edges.add(e);
        v2.edges.add(e);
        d_edges.add(e);
        return e;
    }

    /** Adds a vertex (or tags the one there) with {@code ids}; a new loose vertex inside a face becomes a vertex loop of it. */
    public Vertex addVertex(Point3d p, int[] ids)
    {
        Vertex v = getVertex(p);
        v.groups = NmtUtil.union(v.groups, ids);
        if (v.edges.isEmpty() && v.face == null)
            attachToFace(v);
        return v;
    }

    /** Adds an edge (or tags the one there) with {@code ids}. */
    public Edge addEdge(LineSeg3D seg, int[] ids)
    {
        Edge e = getEdge(getVertex(seg.p1), getVertex(seg.p2));
        e.groups = NmtUtil.union(e.groups, ids);
        return e;
    }

    /**
     * Adds a face bounded by the polygon {@code points}, counter-clockwise about {@code plane}'s normal
     * (or tags the face with the same boundary with {@code id}).
     * @return the face, or null if the polygon has fewer than 3 distinct points
     */
    public Face addPolygonFace(int id, Plane3d plane, Point3d[] points)
    {
        List<Vertex> verts = new ArrayList<>(points.length);
        for (Point3d p : points)
        {
            Vertex v = getVertex(p);
            if (verts.isEmpty() || verts.get(verts.size() - 1) != v)
                verts.add(v);
        }
        if (verts.size() > 1 && verts.get(0) == verts.get(verts.size() - 1))
            verts.remove(verts.size() - 1);
        if (verts.size() < 3)
            return null;

        List<FaceLoop.EdgeUse> uses = new ArrayList<>(verts.size());
        for (int m = 0; m < verts.size(); m++)
        {
            Vertex v1 = verts.get(m), v2 = verts.get((m + 1) % verts.size());
            Edge e = getEdge(v1, v2);
            uses.add(new FaceLoop.EdgeUse(e, e.v1 == v1));
        }
        return addFace(plane, List.of(uses), new int[] { id });
    }

    /** @return the face with these edge loops, made if there is none, tagged with {@code ids} */
    private Face addFace(Plane3d plane, List<List<FaceLoop.EdgeUse>> loops, int[] ids)
    {
        Set<Edge> edges = new IdentityHashSet<>();
        loops.forEach(loop -> loop.forEach(eu -> edges.add(eu.edge)));
        for (Face face : loops.get(0).get(0).edge.faces)
        {
            Set<Edge> faceEdges = new IdentityHashSet<>();
            face.edgeLoops.forEach(loop -> loop.edges.forEach(eu -> faceEdges.add(eu.edge)));
            if (faceEdges.equals(edges))
            {
                face.groups = NmtUtil.union(face.groups, ids);
                return face;
            }
        }

        Face face = new Face(plane);
        face.groups = NmtUtil.union(NmtUtil.NO_GROUPS, ids);
        for (List<FaceLoop.EdgeUse> loop : loops)
        {
            face.edgeLoops.add(new FaceLoop(loop));
            for (FaceLoop.EdgeUse eu : loop)
                if (!eu.edge.faces.contains(face))
                    eu.edge.faces.add(face);
        }
        d_faces.add(face);
        d_faceTree.insert(face, faceBounds(face));
        return face;
    }

    private static AABox faceBounds(Face face)
    {
        AABox bounds = new AABox();
        for (FaceLoop loop : face.edgeLoops)
            for (FaceLoop.EdgeUse eu : loop.edges)
                bounds.add(eu.start().loc);
        return bounds;
    }

    /**
     * Makes a vertex that lies strictly inside a face (other than at its boundary) a vertex loop of that face,
     * in the face's groups too.
     */
    private void attachToFace(Vertex v)
    {
        for (Face face : findFaces(pointBox(v.loc, TOL)))
        {
            if (classify(face, v.loc, TOL) == FaceClassify.INSIDE)
            {
                face.edgeLoops.add(new FaceLoop(v));
                v.face = face;
                v.groups = NmtUtil.union(v.groups, face.groups);
                return;
            }
        }
    }

    /**
     * Adds all of {@code model}'s elements to this one; coincident elements are kept once, with both their groups.
     * Where faces of the two cross or overlap, each is split along the other, edges are split where vertices lie on
     * them, and vertices strictly inside a face become vertex loops of it.
     */
    public void merge(Model model)
    {
        Set<Face> ownFaces = new IdentityHashSet<>();
        ownFaces.addAll(d_faces);

        Map<Vertex, Vertex> vmap = new IdentityHashMap<>();
        for (Vertex v : model.d_verts)
        {
            Vertex nv = getVertex(v.loc);
            nv.groups = NmtUtil.union(nv.groups, v.groups);
            vmap.put(v, nv);
        }

        Map<Edge, Edge> emap = new IdentityHashMap<>();
        for (Edge e : model.d_edges)
        {
            Edge ne = getEdge(vmap.get(e.v1), vmap.get(e.v2));
            ne.groups = NmtUtil.union(ne.groups, e.groups);
            emap.put(e, ne);
        }

        List<Face> added = new ArrayList<>();
        for (Face f : model.d_faces)
        {
            List<List<FaceLoop.EdgeUse>> loops = new ArrayList<>();
            for (FaceLoop loop : f.edgeLoops)
            {
                if (loop.vert != null)
                    continue;
                List<FaceLoop.EdgeUse> uses = new ArrayList<>(loop.edges.size());
                for (FaceLoop.EdgeUse eu : loop.edges)
                {
                    Edge ne = emap.get(eu.edge);
                    uses.add(new FaceLoop.EdgeUse(ne, ne.v1 == vmap.get(eu.start())));
                }
                loops.add(uses);
            }
            Plane3d plane = new Plane3d(f.plane.x, f.plane.y, f.plane.z, f.plane.w);
            added.add(addFace(plane, loops, f.groups));
        }

        imprint(ownFaces, added);

        for (Vertex v : d_verts)
            if (v.face == null)
                attachToFace(v);
    }

    /**
     * Splits the faces of {@code faces1} and {@code faces2} where one of each cross or overlap, cuts loose edges
     * lying in faces into them, and splits edges where they pass through faces or vertices lie on them.
     */
    private void imprint(Set<Face> faces1, List<Face> faces2)
    {
        Map<Face, List<Point3d[]>> cuts = new LinkedHashMap<>();
        for (Face g : faces2)
        {
            AABox gBounds = faceBounds(g);
            for (Face f : findFaces(box -> gBounds.test(box, TOL)))
                if (f != g && faces1.contains(f))
                    cutFaces(f, g, cuts);
        }

        //loose edges lying in a face are cut into it
        for (Edge e : d_edges)
        {
            if (!e.faces.isEmpty())
                continue;
            Point3d p1 = e.v1.loc;
            double len = p1.distance(e.v2.loc);
            Vector3d dir = Util3D.vectorN(p1, e.v2.loc);
            for (Face f : findFaces(new LineSegRTreeTest(p1, e.v2.loc)))
                if (Math.abs(f.plane.distance(p1)) <= TOL && Math.abs(f.plane.distance(e.v2.loc)) <= TOL)
                    for (double[] span : intersect(lineSpans(f, p1, dir), List.of(new double[] { 0, len })))
                        if (span[1] - span[0] > TOL)
                            addCut(cuts, f, Util3D.linePoint(p1, dir, span[0]), Util3D.linePoint(p1, dir, span[1]));
        }

        Map<Face, List<Vertex[]>> vcuts = new LinkedHashMap<>();
        cuts.forEach((face, segs) ->
        {
            for (Point3d[] seg : segs)
            {
                Vertex a = getVertex(seg[0]), b = getVertex(seg[1]);
                if (a != b)
                    vcuts.computeIfAbsent(face, f -> new ArrayList<>()).add(new Vertex[] { a, b });
            }
        });

        //loose edges are split where they pass through a face
        for (Edge e : new ArrayList<>(d_edges))
        {
            if (!e.faces.isEmpty())
                continue;
            Set<Vertex> at = new LinkedHashSet<>();
            for (Face f : findFaces(new LineSegRTreeTest(e.v1.loc, e.v2.loc)))
                for (var isect : isect(e.curve, f, fc -> true, TOL))
                    at.add(getVertex(e.curve.get(isect.v1)));
            at.remove(e.v1);
            at.remove(e.v2);
            if (!at.isEmpty())
                splitEdge(e, new ArrayList<>(at));
        }

        splitEdgesAtVertices();
        if (vcuts.isEmpty())
            return;
        vcuts.forEach(this::splitFace);
        splitEdgesAtVertices();

        d_faceTree = new Tree<>();
        for (Face f : d_faces)
            d_faceTree.insert(f, faceBounds(f));
    }

    private static void addCut(Map<Face, List<Point3d[]>> cuts, Face face, Point3d p1, Point3d p2)
    {
        cuts.computeIfAbsent(face, f -> new ArrayList<>()).add(new Point3d[] { p1, p2 });
    }

    /** Adds to {@code cuts} the segments along which faces f and g meet, to each of them. */
    private static void cutFaces(Face f, Face g, Map<Face, List<Point3d[]>> cuts)
    {
        Vector3d n1 = f.plane.getNormal(), n2 = g.plane.getNormal();
        Vector3d dir = Util3D.cross(n1, n2);
        if (dir.length() <= 1e-9 * n1.length() * n2.length())
        {
            Point3d gp = g.edgeLoops.get(0).edges.get(0).edge.v1.loc;
            if (Math.abs(f.plane.distance(gp)) > TOL)
                return;
            //coplanar: each face gets the other's edges where they lie in it
            cutByEdges(f, g, cuts);
            cutByEdges(g, f, cuts);
            return;
        }

        //the line where the planes meet: n1.x = -w1, n2.x = -w2
        double lenSq = dir.lengthSquared();
        Vector3d a = Util3D.scale(Util3D.cross(n2, dir), -f.plane.w / lenSq);
        Vector3d b = Util3D.scale(Util3D.cross(dir, n1), -g.plane.w / lenSq);
        Point3d p0 = new Point3d(a.x + b.x, a.y + b.y, a.z + b.z);
        dir.normalize();

        for (double[] span : intersect(lineSpans(f, p0, dir), lineSpans(g, p0, dir)))
        {
            if (span[1] - span[0] <= TOL)
                continue;
            Point3d s1 = Util3D.linePoint(p0, dir, span[0]), s2 = Util3D.linePoint(p0, dir, span[1]);
            addCut(cuts, f, s1, s2);
            addCut(cuts, g, s1, s2);
        }
    }

    /** Adds to {@code cuts} of {@code f} the parts of {@code g}'s edges that lie in {@code f} (coplanar). */
    private static void cutByEdges(Face f, Face g, Map<Face, List<Point3d[]>> cuts)
    {
        for (FaceLoop loop : g.edgeLoops)
        {
            for (FaceLoop.EdgeUse eu : loop.edges)
            {
                Point3d p1 = eu.edge.v1.loc;
                double len = p1.distance(eu.edge.v2.loc);
                Vector3d dir = Util3D.vectorN(p1, eu.edge.v2.loc);
                for (double[] span : intersect(lineSpans(f, p1, dir), List.of(new double[] { 0, len })))
                    if (span[1] - span[0] > TOL)
                        addCut(cuts, f, Util3D.linePoint(p1, dir, span[0]), Util3D.linePoint(p1, dir, span[1]));
            }
        }
    }

    /**
     * @return the sorted, disjoint parameter spans where the line p0 + t * dir (lying in the face's plane)
     *  is in the face or on its boundary
     */
    private static List<double[]> lineSpans(Face face, Point3d p0, Vector3d dir)
    {
        double[] pl = unitPlane(face.plane);
        int drop = dropAxis(pl);
        double[] o = to2d(p0, drop);
        double[] d = to2d(new Point3d(dir), drop);
        double dlen = Math.hypot(d[0], d[1]);

        List<double[]> spans = new ArrayList<>();
        //count a vertex on the line on the left side, then on the right, so the spans include the boundary
        for (int rule = 0; rule < 2; rule++)
        {
            List<Double> ts = new ArrayList<>();
            for (FaceLoop loop : face.edgeLoops)
            {
                for (FaceLoop.EdgeUse eu : loop.edges)
                {
                    double da = side(to2d(eu.edge.v1.loc, drop), o, d, dlen);
                    double db = side(to2d(eu.edge.v2.loc, drop), o, d, dlen);
                    boolean pa = rule == 0 ? da >= 0 : da > 0, pb = rule == 0 ? db >= 0 : db > 0;
                    if (pa == pb)
                        continue;
                    Point3d q = Util3D.linesegPoint(eu.edge.v1.loc, eu.edge.v2.loc, da / (da - db));
                    ts.add(Util3D.vector(p0, q).dot(dir));
                }
            }
            Collections.sort(ts);
            for (int m = 0; m + 1 < ts.size(); m += 2)
                spans.add(new double[] { ts.get(m), ts.get(m + 1) });
        }

        spans.sort((s1, s2) -> Double.compare(s1[0], s2[0]));
        List<double[]> merged = new ArrayList<>();
        for (double[] span : spans)
        {
            double[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && span[0] <= last[1])
                last[1] = Math.max(last[1], span[1]);
            else
                merged.add(span.clone());
        }
        return merged;
    }

    /** @return the signed distance of 2D point {@code q} from the line o + t * d, 0 within {@link #TOL} */
    private static double side(double[] q, double[] o, double[] d, double dlen)
    {
        double dist = (d[0] * (q[1] - o[1]) - d[1] * (q[0] - o[0])) / dlen;
        return Math.abs(dist) <= TOL ? 0 : dist;
    }

    /** @return the overlaps of two sorted lists of disjoint spans */
    private static List<double[]> intersect(List<double[]> spans1, List<double[]> spans2)
    {
        List<double[]> result = new ArrayList<>();
        int i = 0, j = 0;
        while (i < spans1.size() && j < spans2.size())
        {
            double[] s1 = spans1.get(i), s2 = spans2.get(j);
            double lo = Math.max(s1[0], s2[0]), hi = Math.min(s1[1], s2[1]);
            if (lo <= hi)
                result.add(new double[] { lo, hi });
            if (s1[1] < s2[1])
                i++;
            else
                j++;
        }
        return result;
    }

    /** @return true if {@code p} lies on edge {@code e} away from its ends */
    private static boolean onEdgeInterior(Point3d a, Point3d b, Point3d p)
    {
        double t = Util3D.tOnLineSeg(a, b, p);
        return t > 0 && t < 1 && !compare(a, p) && !compare(b, p)
            && Util3D.linesegPoint(a, b, t).distanceSquared(p) <= TOL * TOL;
    }

    /** Splits every edge at the vertices lying on it, which join the edge's groups. */
    private void splitEdgesAtVertices()
    {
        Tree<Edge> edgeTree = new Tree<>();
        for (Edge e : d_edges)
        {
            AABox box = new AABox();
            box.add(e.v1.loc);
            box.add(e.v2.loc);
            edgeTree.insert(e, box);
        }
        Map<Edge, List<Vertex>> splits = new LinkedHashMap<>();
        for (Vertex v : d_verts)
            edgeTree.find(pointBox(v.loc, TOL), (e, ctmt) ->
            {
                if (onEdgeInterior(e.v1.loc, e.v2.loc, v.loc))
                {
                    splits.computeIfAbsent(e, x -> new ArrayList<>()).add(v);
                    v.groups = NmtUtil.union(v.groups, e.groups);
                }
            });
        splits.forEach(this::splitEdge);
    }

    /** Replaces {@code e} by a chain of edges through {@code at} (lying on it), in every loop that uses it. */
    private void splitEdge(Edge e, List<Vertex> at)
    {
        at.sort((a, b) -> Double.compare(Util3D.tOnLineSeg(e.v1.loc, e.v2.loc, a.loc), Util3D.tOnLineSeg(e.v1.loc, e.v2.loc, b.loc)));
        List<Vertex> chain = new ArrayList<>(at.size() + 2);
        chain.add(e.v1);
        chain.addAll(at);
        chain.add(e.v2);
        List<Edge> pieces = new ArrayList<>();
        for (int m = 0; m + 1 < chain.size(); m++)
        {
            Edge piece = getEdge(chain.get(m), chain.get(m + 1));
            piece.groups = NmtUtil.union(piece.groups, e.groups);
            pieces.add(piece);
        }

        for (Face face : e.faces)
        {
            for (FaceLoop loop : face.edgeLoops)
            {
                for (ListIterator<FaceLoop.EdgeUse> it = loop.edges.listIterator(); it.hasNext();)
                {
                    FaceLoop.EdgeUse eu = it.next();
                    if (eu.edge != e)
                        continue;
                    it.remove();
                    for (int m = 0; m < pieces.size(); m++)
                    {
                        int ix = eu.orient ? m : pieces.size() - 1 - m;
                        Edge piece = pieces.get(ix);
                        it.add(new FaceLoop.EdgeUse(piece, piece.v1 == chain.get(eu.orient ? ix : ix + 1)));
                    }
                }
            }
            for (Edge piece : pieces)
                if (!piece.faces.contains(face))
                    piece.faces.add(face);
        }

        d_edges.remove(e);
        e.v1.edges.remove(e);
        e.v2.edges.remove(e);
    }

    /** @return where segments p1-p2 and q1-q2 (in one plane) cross away from their ends, or null */
    private static Point3d crossing(Point3d p1, Point3d p2, Point3d q1, Point3d q2)
    {
        Vector3d u = Util3D.vector(p1, p2), v = Util3D.vector(q1, q2), w = Util3D.vector(q1, p1);
        double a = u.dot(u), b = u.dot(v), c = v.dot(v), d = u.dot(w), e = v.dot(w);
        double denom = a * c - b * b;
        if (denom <= 1e-12 * a * c)
            return null;
        double s = (b * e - c * d) / denom, t = (a * e - b * d) / denom;
        if (s <= 0 || s >= 1 || t <= 0 || t >= 1)
            return null;
        Point3d p = Util3D.linesegPoint(p1, p2, s);
        if (p.distanceSquared(Util3D.linesegPoint(q1, q2, t)) > TOL * TOL
            || compare(p, p1) || compare(p, p2) || compare(p, q1) || compare(p, q2))
            return null;
        return p;
    }

    /** Replaces {@code face} by the regions its boundary and the {@code cuts} in it (which join its groups) divide it into. */
    private void splitFace(Face face, List<Vertex[]> cuts)
    {
        Set<Edge> graph = new LinkedHashSet<>();
        Set<Vertex> verts = new LinkedHashSet<>();
        for (FaceLoop loop : face.edgeLoops)
        {
            for (FaceLoop.EdgeUse eu : loop.edges)
            {
                graph.add(eu.edge);
                verts.add(eu.edge.v1);
                verts.add(eu.edge.v2);
            }
        }
        for (Vertex[] cut : cuts)
            verts.addAll(List.of(cut));
        for (int i = 0; i < cuts.size(); i++)
        {
            for (int j = i + 1; j < cuts.size(); j++)
            {
                Point3d x = crossing(cuts.get(i)[0].loc, cuts.get(i)[1].loc, cuts.get(j)[0].loc, cuts.get(j)[1].loc);
                if (x != null)
                    verts.add(getVertex(x));
            }
        }

        boolean changed = false;
        for (Vertex[] cut : cuts)
        {
            List<Vertex> chain = new ArrayList<>();
            for (Vertex v : verts)
                if (onEdgeInterior(cut[0].loc, cut[1].loc, v.loc))
                    chain.add(v);
            chain.sort((a, b) -> Double.compare(Util3D.tOnLineSeg(cut[0].loc, cut[1].loc, a.loc), Util3D.tOnLineSeg(cut[0].loc, cut[1].loc, b.loc)));
            chain.add(0, cut[0]);
            chain.add(cut[1]);
            for (int m = 0; m + 1 < chain.size(); m++)
            {
                Edge piece = getEdge(chain.get(m), chain.get(m + 1));
                piece.groups = NmtUtil.union(piece.groups, face.groups);
                changed |= graph.add(piece);
            }
        }
        if (!changed)
            return;

        List<List<List<FaceLoop.EdgeUse>>> regions = findRegions(face, graph);
        for (FaceLoop loop : face.edgeLoops)
        {
            if (loop.vert != null)
                loop.vert.face = null;
            for (FaceLoop.EdgeUse eu : loop.edges)
                eu.edge.faces.remove(face);
        }
        d_faces.remove(face);
        for (List<List<FaceLoop.EdgeUse>> loops : regions)
            addFace(face.plane, loops, face.groups);
    }

    /**
     * @return the regions of {@code face} the planar graph of {@code graph}'s edges bounds, each as its outer loop
     *  (counter-clockwise about the face normal) and hole loops
     */
    private List<List<List<FaceLoop.EdgeUse>>> findRegions(Face face, Set<Edge> graph)
    {
        double[] pl = unitPlane(face.plane);
        int drop = dropAxis(pl);
        double sgn = pl[drop] >= 0 ? 1 : -1;
        Map<Vertex, double[]> xy = new HashMap<>();
        Map<Vertex, List<Edge>> adj = new LinkedHashMap<>();
        for (Edge e : graph)
        {
            for (Vertex v : List.of(e.v1, e.v2))
            {
                double[] q = to2d(v.loc, drop);
                q[1] *= sgn;
                xy.put(v, q);
                adj.computeIfAbsent(v, x -> new ArrayList<>()).add(e);
            }
        }
        adj.forEach((v, edges) -> edges.sort(Comparator.comparingDouble(e ->
        {
            double[] a = xy.get(v), b = xy.get(e.other(v));
            return Math.atan2(b[1] - a[1], b[0] - a[0]);
        })));

        //walk the half-edges, keeping each region on the left, turning as far right as possible at each vertex
        Set<Edge> doneFwd = new HashSet<>(), doneBwd = new HashSet<>();
        List<List<FaceLoop.EdgeUse>> cycles = new ArrayList<>();
        List<Double> areas = new ArrayList<>();
        for (Edge start : graph)
        {
            for (boolean startFwd : new boolean[] { true, false })
            {
                if (!(startFwd ? doneFwd : doneBwd).add(start))
                    continue;
                List<FaceLoop.EdgeUse> cycle = new ArrayList<>();
                double area = 0;
                Edge e = start;
                boolean fwd = startFwd;
                while (true)
                {
                    cycle.add(new FaceLoop.EdgeUse(e, fwd));
                    Vertex from = fwd ? e.v1 : e.v2, to = e.other(from);
                    double[] a = xy.get(from), b = xy.get(to);
                    area += a[0] * b[1] - b[0] * a[1];
                    List<Edge> around = adj.get(to);
                    e = around.get((around.indexOf(e) - 1 + around.size()) % around.size());
                    fwd = e.v1 == to;
                    if (!(fwd ? doneFwd : doneBwd).add(e))
                        break;
                }
                cycles.add(cycle);
                areas.add(area / 2);
            }
        }

        Map<Vertex, Integer> comp = new HashMap<>();
        for (Vertex seed : adj.keySet())
        {
            if (comp.containsKey(seed))
                continue;
            Deque<Vertex> open = new ArrayDeque<>(List.of(seed));
            comp.put(seed, comp.size());
            int id = comp.get(seed);
            while (!open.isEmpty())
                for (Edge e : adj.get(open.removeFirst()))
                    for (Vertex v : List.of(e.v1, e.v2))
                        if (comp.putIfAbsent(v, id) == null)
                            open.addLast(v);
        }

        //a cycle of negative area bounds a connected part from outside: a hole of the smallest region around it, if any
        Map<Integer, List<List<FaceLoop.EdgeUse>>> loops = new LinkedHashMap<>();
        for (int m = 0; m < cycles.size(); m++)
            if (areas.get(m) > TOL * TOL)
                loops.computeIfAbsent(m, x -> new ArrayList<>()).add(cycles.get(m));
        for (int m = 0; m < cycles.size(); m++)
        {
            if (areas.get(m) > TOL * TOL)
                continue;
            Vertex q = cycles.get(m).get(0).start();
            int best = -1;
            for (int o : loops.keySet())
                if (!comp.get(cycles.get(o).get(0).start()).equals(comp.get(q)) && inCycle(xy, cycles.get(o), xy.get(q))
                    && (best < 0 || areas.get(o) < areas.get(best)))
                    best = o;
            if (best >= 0)
                loops.get(best).add(cycles.get(m));
        }

        List<List<List<FaceLoop.EdgeUse>>> regions = new ArrayList<>();
        for (List<List<FaceLoop.EdgeUse>> region : loops.values())
        {
            Point3d p = pointInLoops(face.plane, region);
            if (p != null && classify(face, p, TOL) == FaceClassify.INSIDE)
                regions.add(region);
        }
        return regions;
    }

    private static boolean inCycle(Map<Vertex, double[]> xy, List<FaceLoop.EdgeUse> cycle, double[] q)
    {
        boolean inside = false;
        for (FaceLoop.EdgeUse eu : cycle)
        {
            double[] a = xy.get(eu.edge.v1), b = xy.get(eu.edge.v2);
            if ((a[1] > q[1]) != (b[1] > q[1]) && q[0] < a[0] + (q[1] - a[1]) * (b[0] - a[0]) / (b[1] - a[1]))
                inside = !inside;
        }
        return inside;
    }
    @Override
    public Model clone()
    {
        Model copy = new Model();
        copy.merge(this);
        return copy;
    }

    /** plane normal and offset scaled to a unit normal: {a, b, c, d} with a*x + b*y + c*z + d = 0 */
    private static double[] unitPlane(Plane3d plane)
    {
        double len = Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
        return new double[] { plane.x / len, plane.y / len, plane.z / len, plane.w / len };
    }

    /** @return the axis (0-2) the face's plane is most nearly perpendicular to, dropped to work in 2D */
    private static int dropAxis(double[] n)
    {
        double ax = Math.abs(n[0]), ay = Math.abs(n[1]), az = Math.abs(n[2]);
        return ax >= ay && ax >= az ? 0 : ay >= az ? 1 : 2;
    }

    private static double[] to2d(Point3d p, int drop)
    {
        switch (drop)
        {
        case 0: return new double[] { p.y, p.z };
        case 1: return new double[] { p.z, p.x };
        default: return new double[] { p.x, p.y };
        }
    }

    /** @return where {@code p} lies relative to {@code face}, within distance {@code tol} */
    private static FaceClassify classify(Face face, Point3d p, double tol)
    {
        double[] pl = unitPlane(face.plane);
        if (Math.abs(pl[0] * p.x + pl[1] * p.y + pl[2] * p.z + pl[3]) > tol)
            return FaceClassify.OUTSIDE;

        int drop = dropAxis(pl);
        double[] q = to2d(p, drop);
        boolean inside = false;
        for (FaceLoop loop : face.edgeLoops)
        {
            for (FaceLoop.EdgeUse eu : loop.edges)
            {
                Point3d a = eu.edge.v1.loc, b = eu.edge.v2.loc;
                double t = Math.max(0, Math.min(1, Util3D.tOnLineSeg(a, b, p)));
                if (Util3D.linesegPoint(a, b, t).distanceSquared(p) <= tol * tol)
                    return FaceClassify.ON_EDGE;

                double[] a2 = to2d(a, drop), b2 = to2d(b, drop);
                if ((a2[1] > q[1]) != (b2[1] > q[1])
                    && q[0] < a2[0] + (q[1] - a2[1]) * (b2[0] - a2[0]) / (b2[1] - a2[1]))
                    inside = !inside;
            }
        }
        return inside ? FaceClassify.INSIDE : FaceClassify.OUTSIDE;
    }

    /**
     * @return where {@code seg} meets {@code face}: pairs of segment parameter and where on the face,
     *  only those {@code accept} passes; empty if they don't meet or the segment is parallel to the face
     */
    @SuppressWarnings("unchecked")
    public Pair<Double, FaceClassify>[] isect(LineSeg3D seg, Face face, Predicate<? super FaceClassify> accept, double tol)
    {
        Pair<Double, FaceClassify>[] none = new Pair[0];
        double[] pl = unitPlane(face.plane);
        double d1 = pl[0] * seg.p1.x + pl[1] * seg.p1.y + pl[2] * seg.p1.z + pl[3];
        double d2 = pl[0] * seg.p2.x + pl[1] * seg.p2.y + pl[2] * seg.p2.z + pl[3];
        if (Math.abs(d1 - d2) <= tol * 1e-3 || (d1 > tol && d2 > tol) || (d1 < -tol && d2 < -tol))
            return none;

        double t = Math.max(0, Math.min(1, d1 / (d1 - d2)));
        FaceClassify fc = classify(face, seg.get(t), tol);
        if (fc == FaceClassify.OUTSIDE || !accept.test(fc))
            return none;
        return new Pair[] { new Pair<>(t, fc) };
    }

    /**
     * @return true if {@code p} is strictly inside the solid the faces bound (by the parity of ray crossings);
     *  false outside or on a face
     */
    public boolean contains(Point3d p)
    {
        if (d_faces.isEmpty() || !d_bounds.contains(p, TOL))
            return false;

        double len = 2 * d_bounds.getMin().distance(d_bounds.getMax()) + 1;
        for (Vector3d dir : s_rayDirs)
        {
            Point3d end = Util3D.linePoint(p, dir, len);
            LineSeg3D ray = new LineSeg3D(p, end);
            int crossings = 0;
            boolean ambiguous = false;
            for (Face face : findFaces(new LineSegRTreeTest(p, end)))
            {
                for (var isect : isect(ray, face, fc -> true, TOL))
                {
                    if (isect.v1 * len <= TOL)
                        return false;
                    if (isect.v2 == FaceClassify.ON_EDGE)
                        ambiguous = true;
                    crossings++;
                }
            }
            if (!ambiguous)
                return crossings % 2 == 1;
        }
        return false;
    }

    /**
     * @return a point strictly inside {@code face} (on a scan line between vertices, at the middle of the widest
     *  span inside), or null if the face is degenerate
     */
    public Point3d findPointInFace(Face face)
    {
        return pointInLoops(face.plane, face.edgeLoops.stream().map(loop -> loop.edges).collect(Collectors.toList()));
    }

    private static Point3d pointInLoops(Plane3d plane, List<List<FaceLoop.EdgeUse>> loops)
    {
        double[] pl = unitPlane(plane);
        int drop = dropAxis(pl);

        List<double[][]> segs = new ArrayList<>();
        List<Double> vs = new ArrayList<>();
        for (List<FaceLoop.EdgeUse> loop : loops)
        {
            for (FaceLoop.EdgeUse eu : loop)
            {
                double[] a = to2d(eu.edge.v1.loc, drop), b = to2d(eu.edge.v2.loc, drop);
                segs.add(new double[][] { a, b });
                vs.add(a[1]);
                vs.add(b[1]);
            }
        }
        if (vs.isEmpty())
            return null;

        //scan line through the middle of the widest gap between vertex heights
        Collections.sort(vs);
        double scanv = Double.NaN, gap = 0;
        for (int m = 1; m < vs.size(); m++)
        {
            if (vs.get(m) - vs.get(m - 1) > gap)
            {
                gap = vs.get(m) - vs.get(m - 1);
                scanv = (vs.get(m) + vs.get(m - 1)) / 2;
            }
        }
        if (gap <= 2 * TOL)
            return null;

        List<Double> us = new ArrayList<>();
        for (double[][] s : segs)
        {
            double[] a = s[0], b = s[1];
            if ((a[1] > scanv) != (b[1] > scanv))
                us.add(a[0] + (scanv - a[1]) * (b[0] - a[0]) / (b[1] - a[1]));
        }
        Collections.sort(us);
        double scanu = Double.NaN, width = 0;
        for (int m = 0; m + 1 < us.size(); m += 2)
        {
            if (us.get(m + 1) - us.get(m) > width)
            {
                width = us.get(m + 1) - us.get(m);
                scanu = (us.get(m + 1) + us.get(m)) / 2;
            }
        }
        if (width <= 2 * TOL)
            return null;

        //back onto the plane: solve for the dropped coordinate
        switch (drop)
        {
        case 0: return new Point3d(-(pl[1] * scanu + pl[2] * scanv + pl[3]) / pl[0], scanu, scanv);
        case 1: return new Point3d(scanv, -(pl[0] * scanv + pl[2] * scanu + pl[3]) / pl[1], scanu);
        default: return new Point3d(scanu, scanv, -(pl[0] * scanu + pl[1] * scanv + pl[3]) / pl[2]);
        }
    }
}
