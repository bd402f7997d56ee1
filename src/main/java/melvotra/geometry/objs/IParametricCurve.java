package melvotra.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A curve evaluated by a parameter t in [0,1] from its start to its end */
public interface IParametricCurve extends ICurve {
	Point3d get(double t);

	/** @param orient direction of travel along the curve */
	Vector3d getTangent(double t, Orient orient, boolean normalize);
}
