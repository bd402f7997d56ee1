package melvotra.scene3d.picking;

/** The kind of geometry a pick or snap hit lies on */
public enum GeomType {
    /** an isolated point */
    VERTEX,
    /** the end of an edge or a corner of a face */
    EDGE_VERTEX,
    /** a point along an edge or curve */
    EDGE,
    /** a point on a face */
    FACE
}
