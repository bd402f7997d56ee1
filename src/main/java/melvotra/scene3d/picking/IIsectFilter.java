package melvotra.scene3d.picking;

/** Decides which geometry picking and snapping may hit */
@FunctionalInterface
public interface IIsectFilter {
    /**
     * @param source the object whose geometry is being picked
     * @param type the kind of geometry the hit would lie on
     * @return true if hits of this type on the source are wanted
     */
    boolean acceptGeomType(Object source, GeomType type);
}
