package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * A vertex of a {@link Model}.
 */
public class Vertex extends AModelObj
{
    public final Point3d loc;
    /** the edges that end here */
    public final List<Edge> edges = new ArrayList<>();
    /** the face this vertex lies inside of as a vertex loop, or null */
    public Face face;

    Vertex(Point3d loc)
    {
        this.loc = loc;
    }
}
