package melvotra.geometry.objs;

import java.util.function.IntUnaryOperator;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.picking.CancelObjectPicking;

/** Passes box pick hits on with their primitive indices mapped */
public class AdjustIxBoxCollector implements IBoxCollector {
	private final IBoxCollector d_isects;
	private final IntUnaryOperator d_adjustIx;

	public AdjustIxBoxCollector(IBoxCollector isects, IntUnaryOperator adjustIx) {
		d_isects = isects;
		d_adjustIx = adjustIx;
	}

	@Override
	public void addFace(Object source, int primIx, IPrimElements elements) throws CancelObjectPicking {
		d_isects.addFace(source, d_adjustIx.applyAsInt(primIx), elements);
	}

	@Override
	public void addNonFace(Object source, int primIx, IPrimElements elements) throws CancelObjectPicking {
		d_isects.addNonFace(source, d_adjustIx.applyAsInt(primIx), elements);
	}
}
