package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.TransformInfo;

/** Helpers for geometry */
public class GeomUtil {
	private GeomUtil() { }

	/** @return true if the flag is set in options */
	public static boolean test(int options, int flag) {
		return (options & flag) != 0;
	}

	/**
	 * @return a box that adds what is added to it, transformed, to bounds
	 *  (bounds itself for the identity)
	 */
	public static AABox getBoundsTransformer(TransformInfo ti, AABox bounds) {
		if (ti.isIdentity()) return bounds;
		return new TransformingBox(ti.getMatrix(), bounds);
	}

	/** Adds the bounds of the transformed geometry to bounds. @return bounds */
	public static AABox getTransformedBounds(TransformInfo ti, IGeom geom, AABox bounds) {
		return geom.transform(ti, 0).getBoundingBox(bounds);
	}

	private static class TransformingBox extends AABox {
		private static final long serialVersionUID = 1L;
		private final Matrix4d d_xform;
		private final AABox d_target;

		TransformingBox(Matrix4d xform, AABox target) {
			d_xform = xform;
			d_target = target;
		}

		@Override
		public void addPoint(double x, double y, double z) {
			Point3d p = new Point3d(x, y, z);
			d_xform.transform(p);
			d_target.addPoint(p.x, p.y, p.z);
		}

		@Override
		public void add(AABox box) {
			if (!box.isValid()) return;
			if (box.isInfinite()) {
				double inf = Double.POSITIVE_INFINITY;
				d_target.add(new AABox(-inf, -inf, -inf, inf, inf, inf));
				return;
			}
			Point3d min = box.getMin(), max = box.getMax();
			for (int m = 0; m < 8; m++)
				addPoint((m & 1) == 0 ? min.x : max.x, (m & 2) == 0 ? min.y : max.y, (m & 4) == 0 ? min.z : max.z);
		}
	}
}
