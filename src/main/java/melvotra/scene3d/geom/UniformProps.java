package melvotra.scene3d.geom;

/**
 * The same display properties for every primitive.
 */
public class UniformProps implements IPropsSrc {
	private final IPrimProps d_props;

	public UniformProps(IPrimProps props) {
		d_props = props;
	}

	@Override
	public IPrimProps getPrimProps(int primIx) {
		return d_props;
	}
}
