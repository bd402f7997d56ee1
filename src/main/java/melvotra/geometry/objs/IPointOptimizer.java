package melvotra.geometry.objs;

import javax.vecmath.Point3d;

/** A pool of points that lets equal points of geometry share one instance */
@FunctionalInterface
public interface IPointOptimizer {
	/** @return the pooled point equal to p (p itself if it is the first such) */
	Point3d getExisting(Point3d p);
}
