package melvotra.geometry;

import java.io.Serializable;

/**
 * Axis aligned box in single precision.
 */
public class AABoxf implements Serializable
{
	static final long serialVersionUID = 1L;

	public final float minx, miny, minz;
	public final float maxx, maxy, maxz;

	public AABoxf(float minx, float miny, float minz, float maxx, float maxy, float maxz) {
		this.minx = minx;
		this.miny = miny;
		this.minz = minz;
		this.maxx = maxx;
		this.maxy = maxy;
		this.maxz = maxz;
	}
}
