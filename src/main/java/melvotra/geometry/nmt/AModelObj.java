package melvotra.geometry.nmt;

/**
 * An element (vertex, edge, face) of a {@link Model}, tagged with the ids of the groups it belongs to
 * (e.g. the source models or polygons it came from).
 */
public abstract class AModelObj
{
    /** group ids, sorted ascending */
    public int[] groups = NmtUtil.NO_GROUPS;
}
