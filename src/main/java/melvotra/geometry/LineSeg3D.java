package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Straight segment from p1 (t=0) to p2 (t=1).
 */
public class LineSeg3D implements Serializable
{
	static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg3D(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	/** @return the point at parameter t */
	public Point3d get(double t) {
		return Util3D.linesegPoint(p1, p2, t);
	}
}
