package melvotra.geometry.objs;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * The outline of a 2D shape placed in 3D by a transform (the shape lying in the xy plane), as line segments.
 */
public class ShapeGeom extends PolyCurve {
	private static final long serialVersionUID = 1L;

	/** Flatness of curved outlines, relative to the shape's size. */
	private static final double REL_FLATNESS = 1e-3;

	public ShapeGeom(Shape shape, Matrix4d xform) {
		super(toSegments(shape, xform));
	}

	private static ICurve[] toSegments(Shape shape, Matrix4d xform) {
		double size = Math.max(shape.getBounds2D().getWidth(), shape.getBounds2D().getHeight());
		PathIterator it = shape.getPathIterator(null, Math.max(size * REL_FLATNESS, 1e-12));
		List<ICurve> segs = new ArrayList<>();
		double[] c = new double[6];
		Point3d start = null, last = null;
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_CLOSE) {
				if (last != null && start != null && !last.equals(start))
					segs.add(new LineSeg(last, start));
				last = start;
				continue;
			}
			Point3d p = new Point3d(c[0], c[1], 0);
			xform.transform(p);
			if (type == PathIterator.SEG_LINETO && last != null && !last.equals(p))
				segs.add(new LineSeg(last, p));
			if (type == PathIterator.SEG_MOVETO)
				start = p;
			last = p;
		}
		return segs.toArray(new ICurve[0]);
	}
}
