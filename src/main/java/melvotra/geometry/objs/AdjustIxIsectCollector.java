package melvotra.geometry.objs;

import java.util.concurrent.CancellationException;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.scene3d.picking.GeomType;

/** Passes ray pick hits on with their primitive indices mapped */
public class AdjustIxIsectCollector implements IIsectCollector {
	private final IIsectCollector d_isects;
	private final IntUnaryOperator d_adjustIx;

	public AdjustIxIsectCollector(IIsectCollector isects, IntUnaryOperator adjustIx) {
		d_isects = isects;
		d_adjustIx = adjustIx;
	}

	@Override
	public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements) {
		d_isects.addNonFace(obj, p, type, d_adjustIx.applyAsInt(primIx), primElements);
	}

	@Override
	public void addFace(Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements) {
		d_isects.addFace(obj, p, d_adjustIx.applyAsInt(primIx), getPrim, getNormal, faceElements);
	}

	@Override
	public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim) {
		d_isects.addInfinite(obj, p, type, prim);
	}

	@Override
	public void validate() throws CancellationException {
		d_isects.validate();
	}
}
