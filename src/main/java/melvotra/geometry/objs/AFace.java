package melvotra.geometry.objs;

/** Base of faces */
public abstract class AFace extends APrimitive implements IFace {
	private static final long serialVersionUID = 1L;

	@Override
	public int getPrimType() {
		return FACE;
	}
}
