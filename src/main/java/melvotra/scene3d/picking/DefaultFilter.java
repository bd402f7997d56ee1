package melvotra.scene3d.picking;

/**
 * Accepts every kind of geometry of sources of a given type.
 */
public class DefaultFilter implements IIsectFilter {
    private final Class<?> d_type;

    public DefaultFilter(Class<?> type) {
        d_type = type;
    }

    @Override
    public boolean acceptGeomType(Object source, GeomType type) {
        return d_type.isInstance(source);
    }
}
