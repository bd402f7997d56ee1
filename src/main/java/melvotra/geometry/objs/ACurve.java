package melvotra.geometry.objs;

/** Base of curves */
public abstract class ACurve extends APrimitive implements ICurve {
	private static final long serialVersionUID = 1L;

	@Override
	public int getPrimType() {
		return CURVE;
	}
}
