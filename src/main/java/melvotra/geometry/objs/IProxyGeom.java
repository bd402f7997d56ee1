package melvotra.geometry.objs;

/** Geometry that stands for another geometry, adding information to it */
public interface IProxyGeom extends IGeom {
	IGeom getBase();

	@Override
	default boolean isEmpty(boolean accurate) {
		return getBase().isEmpty(accurate);
	}
}
