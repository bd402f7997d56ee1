package melvotra.geometry.nmt;

import java.util.List;

/**
 * A boundary loop of a {@link Face}: a closed chain of edge uses, or a single vertex lying inside the face.
 */
public class FaceLoop
{
    /** an edge as a loop runs along it */
    public static class EdgeUse
    {
        public final Edge edge;
        /** true if the loop runs from edge.v1 to edge.v2 */
        public final boolean orient;

        EdgeUse(Edge edge, boolean orient)
        {
            this.edge = edge;
            this.orient = orient;
        }

        Vertex start()
        {
            return orient ? edge.v1 : edge.v2;
        }
    }

    /** the edge uses in loop order; empty for a vertex loop */
    public final List<EdgeUse> edges;
    /** the vertex of a vertex loop, else null */
    public final Vertex vert;

    FaceLoop(List<EdgeUse> edges)
    {
        this.edges = edges;
        this.vert = null;
    }

    FaceLoop(Vertex vert)
    {
        this.edges = List.of();
        this.vert = vert;
    }
}
