package melvotra.geometry.objs;

import melvotra.geometry.objs.elem.IPrimElements;
import melvotra.geometry.objs.transform.TransformInfo;

/** A single piece of geometry: a face, a curve or a point */
public interface IPrimitive extends IGeom {
	/** Primitive type flags (see {@link #getPrimType}, {@link IGeom#getNumPrims}) */
	int FACE = 1, CURVE = 2, POINT = 4;

	/** Elements of a primitive that carries none */
	IPrimElements NO_ELEMENTS = IPrimElements.NONE;

	/** @return {@link #FACE}, {@link #CURVE} or {@link #POINT} */
	int getPrimType();

	@Override
	IPrimitive transform(TransformInfo ti, int options);

	@Override
	IPrimitive optimize(IPointOptimizer pool);
}
