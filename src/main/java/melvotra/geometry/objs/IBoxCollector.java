package melvotra.geometry.objs;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.picking.CancelObjectPicking;

/** Receives the primitives a box (region) pick selects */
public interface IBoxCollector {
	/** A face primitive lies in (or crosses) the region */
	void addFace(Object source, int primIx, IPrimElements elements) throws CancelObjectPicking;

	/** An edge or vertex primitive lies in (or crosses) the region */
	void addNonFace(Object source, int primIx, IPrimElements elements) throws CancelObjectPicking;
}
