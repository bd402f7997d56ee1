package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.Plane3d;

/**
 * A planar face of a {@link Model}: its first loop is the outer boundary, counter-clockwise about the
 * plane normal; further edge loops are holes.
 */
public class Face extends AModelObj
{
    public final Plane3d plane;
    public final List<FaceLoop> edgeLoops = new ArrayList<>();

    Face(Plane3d plane)
    {
        this.plane = plane;
    }

    /** @return this face's uses of {@code edge} */
    public List<FaceLoop.EdgeUse> getUses(Edge edge)
    {
        List<FaceLoop.EdgeUse> uses = new ArrayList<>(1);
        for (FaceLoop loop : edgeLoops)
            for (FaceLoop.EdgeUse eu : loop.edges)
                if (eu.edge == edge)
                    uses.add(eu);
        return uses;
    }
}
