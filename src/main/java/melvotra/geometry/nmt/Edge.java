package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.LineSeg3D;

/**
 * A straight edge of a {@link Model} from v1 to v2.
 */
public class Edge extends AModelObj
{
    public final Vertex v1, v2;
    public final LineSeg3D curve;
    /** the faces whose loops use this edge, each once */
    public final List<Face> faces = new ArrayList<>();

    Edge(Vertex v1, Vertex v2)
    {
        this.v1 = v1;
        this.v2 = v2;
        this.curve = new LineSeg3D(v1.loc, v2.loc);
    }

    /** @return the vertex at the other end from {@code v} */
    Vertex other(Vertex v)
    {
        return v == v1 ? v2 : v1;
    }
}
