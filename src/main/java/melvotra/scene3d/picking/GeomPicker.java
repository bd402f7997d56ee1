package melvotra.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.manip.HandleGroup;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.View;

/**
 * Picks the geometry of the searched sources along the ray from the camera through a screen point.
 * Hits are the points of the geometry within a pixel tolerance of the screen point; the objects hit are
 * the sources (the handles for a {@link HandleGroup}).
 */
public class GeomPicker {
    public enum Mode {
        /** best hit first by distance from the screen point, then depth */
        PICK,
        /** best hit first by kind (vertices, edge ends, edges, faces), then distance and depth */
        SNAP
    }

    private final View d_view;
    private final IDisplayProps d_props;
    private final List<IDisplayableGeomSrc> d_sources = new ArrayList<>();

    public GeomPicker(View view, IDisplayProps props) {
        d_view = view;
        d_props = props;
    }

    public void addSearch(IDisplayableGeomSrc src) {
        if (!d_sources.contains(src))
            d_sources.add(src);
    }

    public void removeSearch(IDisplayableGeomSrc src) {
        d_sources.remove(src);
    }

    private record Hit(IsectInfo isect, double screenDist, double depth) { }

    /**
     * @param screen    view-screen point
     * @param tolPixels how far from the screen point edges and vertices may be hit
     * @param firstOnly only return the best hit
     * @param covered   also return hits lying behind a face hit nearer to the camera
     * @return the hits, best first
     */
    public Collection<IsectInfo> pick(Runnable validateProgress, Mode mode, Point2d screen, double tolPixels,
            IIsectFilter filter, boolean firstOnly, boolean covered) {
        Camera cam = d_view.getCamera();
        Camera.Ray ray = cam.getRay(screen);
        //the ray reaches as far as the scene; hits are kept by their screen distance
        double maxDist = Double.POSITIVE_INFINITY;
        List<Hit> hits = new ArrayList<>();
        for (IDisplayableGeomSrc src : new ArrayList<>(d_sources)) {
            validateProgress.run();
            if (src instanceof HandleGroup) {
                for (IHandle handle : ((HandleGroup) src).handles)
                    pick(handle.getGeom(), handle, filter, cam, ray, screen, tolPixels, maxDist, hits);
            } else {
                pick(src.getDisplayGeom(d_props).node, src, filter, cam, ray, screen, tolPixels, maxDist, hits);
            }
        }
        if (!covered) {
            double faceDepth = hits.stream().filter(h -> h.isect.searchType == GeomType.FACE)
                    .mapToDouble(Hit::depth).min().orElse(Double.POSITIVE_INFINITY);
            double tol = d_view.screenToWorld(tolPixels, cam.getTarget());
            hits.removeIf(h -> h.depth > faceDepth + tol);
        }
        Comparator<Hit> byDist = Comparator.comparingDouble(Hit::screenDist);
        Comparator<Hit> order = mode == Mode.SNAP
                ? Comparator.<Hit>comparingInt(h -> h.isect.searchType.ordinal()).thenComparing(byDist)
                : byDist;
        hits.sort(order.thenComparingDouble(Hit::depth));
        List<IsectInfo> result = new ArrayList<>(hits.size());
        for (Hit h : hits) {
            result.add(h.isect);
            if (firstOnly)
                break;
        }
        return result;
    }

    private static void pick(IGeomNode node, Object source, IIsectFilter filter, Camera cam, Camera.Ray ray,
            Point2d screen, double tolPixels, double maxDist, List<Hit> hits) {
        node.pickPoints(new IIsectCollector() {
            @Override
            public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
                add(obj, p, type);
            }

            @Override
            public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements) {
                add(obj, p, GeomType.FACE);
            }

            @Override
            public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
                add(obj, p, type);
            }

            private void add(Object obj, Point3d p, GeomType type) {
                Point3d sp = cam.project(p);
                double dist = Math.hypot(sp.x - screen.x, sp.y - screen.y);
                if (sp.z >= 0 && dist <= tolPixels)
                    hits.add(new Hit(new IsectInfo(type, obj, new Point3d(p)), dist, sp.z));
            }

            @Override
            public void validate() {
            }
        }, filter, source, ray.origin(), ray.dir(), maxDist, box -> Containment.INTERSECTS);
    }
}
