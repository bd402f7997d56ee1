package melvotra.geometry.objs;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.picking.CancelObjectPicking;

/** Passes box pick hits on with their primitive indices offset (for a part of a larger geometry) */
public class OffsetBoxCollector implements IBoxCollector {
	private final IBoxCollector d_isects;
	private int d_primOffset;

	public OffsetBoxCollector(IBoxCollector isects, int primOffset) {
		d_isects = isects;
		d_primOffset = primOffset;
	}

	public void setPrimOffset(int primOffset) {
		d_primOffset = primOffset;
	}

	@Override
	public void addFace(Object source, int primIx, IPrimElements elements) throws CancelObjectPicking {
		d_isects.addFace(source, d_primOffset + primIx, elements);
	}

	@Override
	public void addNonFace(Object source, int primIx, IPrimElements elements) throws CancelObjectPicking {
		d_isects.addNonFace(source, primIx == -1 ? -1 : d_primOffset + primIx, elements);
	}
}
