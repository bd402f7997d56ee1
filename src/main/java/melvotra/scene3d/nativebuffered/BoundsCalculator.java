package melvotra.scene3d.nativebuffered;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;

/**
 * Native accumulator of the bounds of scene objects: objects add their bounds to it natively
 * (e.g. {@link StringRenderer#getBounds(BoundsCalculator, Camera, boolean)}), then the total is read back.
 */
public class BoundsCalculator extends ANativeObject {
	private static final long serialVersionUID = 1L;

	private enum Methods {
		getBounds
	}

	public BoundsCalculator() {
		super();
	}

	protected BoundsCalculator(Integer key, long cptr) {
		super(key, cptr);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class resolveNativeClass() {
		return BoundsCalculator.class;
	}

	/** @return the bounds collected so far (an empty box if none) */
	public AABox getBounds() {
		return Native.manager.exec(BoundsCalculator.class, this, Methods.getBounds, m -> {
			if (!m.readBoolean())
				return new AABox();
			return new AABox(m.readDouble(), m.readDouble(), m.readDouble(), m.readDouble(), m.readDouble(), m.readDouble());
		});
	}
}
