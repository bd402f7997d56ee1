package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * Axis aligned box in double precision; a new box is empty (inverted) until points are added.
 */
public class AABox implements Serializable, Cloneable, ISearchVol, ITest<AABox>
{
	static final long serialVersionUID = 1L;

	private double d_minx;
	private double d_miny;
	private double d_minz;

	private double d_maxx;
	private double d_maxy;
	private double d_maxz;

	public AABox() {
		reset();
	}

	public AABox(AABox box) {
		this(box.d_minx, box.d_miny, box.d_minz, box.d_maxx, box.d_maxy, box.d_maxz);
	}

	public AABox(double minx, double miny, double minz, double maxx, double maxy, double maxz) {
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}

	public void reset() {
		d_minz = d_miny = d_minx = Double.POSITIVE_INFINITY;
		d_maxz = d_maxy = d_maxx = Double.NEGATIVE_INFINITY;
	}

	@Override
	public boolean isValid() {
		return d_minx <= d_maxx && d_miny <= d_maxy && d_minz <= d_maxz;
	}

	/** @return true if the box is unbounded along some axis */
	public boolean isInfinite() {
		return Double.isInfinite(d_minx) || Double.isInfinite(d_miny) || Double.isInfinite(d_minz)
			|| Double.isInfinite(d_maxx) || Double.isInfinite(d_maxy) || Double.isInfinite(d_maxz);
	}

	public Point3d getMin() {
		return new Point3d(d_minx, d_miny, d_minz);
	}

	public Point3d getMax() {
		return new Point3d(d_maxx, d_maxy, d_maxz);
	}

	@Override
	public void add(ISearchVol vol) {
		if (vol instanceof AABox) {
			add((AABox)vol);
		}
	}

	public void add(AABox box) {
		if (box.d_minx < d_minx) d_minx = box.d_minx;
		if (box.d_maxx > d_maxx) d_maxx = box.d_maxx;

		if (box.d_miny < d_miny) d_miny = box.d_miny;
		if (box.d_maxy > d_maxy) d_maxy = box.d_maxy;

		if (box.d_minz < d_minz) d_minz = box.d_minz;
		if (box.d_maxz > d_maxz) d_maxz = box.d_maxz;
	}

	public void add(Point3d p) {
		addPoint(p.x, p.y, p.z);
	}

	public void addPoint(double x, double y, double z) {
		if (x < d_minx) d_minx = x;
		if (x > d_maxx) d_maxx = x;

		if (y < d_miny) d_miny = y;
		if (y > d_maxy) d_maxy = y;

		if (z < d_minz) d_minz = z;
		if (z > d_maxz) d_maxz = z;
	}

	@Override
	public double volumeEps() {
		if (!isValid()) return 0;
		double eps = 1e-9;
		return (d_maxx - d_minx + eps) * (d_maxy - d_miny + eps) * (d_maxz - d_minz + eps);
	}

	public boolean contains(Point3d p, double tol) {
		return d_minx - tol <= p.x && p.x <= d_maxx + tol
			&& d_miny - tol <= p.y && p.y <= d_maxy + tol
			&& d_minz - tol <= p.z && p.z <= d_maxz + tol;
	}

	@Override
	public Containment test(AABox bb) {
		return test(bb, 0);
	}

	/**
	 * @return where {@code bb} lies relative to this box, each side widened by {@code tol}
	 */
	public Containment test(AABox bb, double tol) {
		if (!isValid() || !bb.isValid()) return Containment.OUTSIDE;
		if (d_minx - tol > bb.d_maxx || bb.d_minx > d_maxx + tol
			|| d_miny - tol > bb.d_maxy || bb.d_miny > d_maxy + tol
			|| d_minz - tol > bb.d_maxz || bb.d_minz > d_maxz + tol)
			return Containment.OUTSIDE;
		if (d_minx - tol <= bb.d_minx && bb.d_maxx <= d_maxx + tol
			&& d_miny - tol <= bb.d_miny && bb.d_maxy <= d_maxy + tol
			&& d_minz - tol <= bb.d_minz && bb.d_maxz <= d_maxz + tol)
			return Containment.INSIDE;
		return Containment.INTERSECTS;
	}

	/**
	 * @return the 6 faces (NEG_X, POS_X, NEG_Y, POS_Y, NEG_Z, POS_Z), each counter-clockwise seen from outside
	 */
	public Point3d[][] getFaces() {
		Point3d mmm = new Point3d(d_minx, d_miny, d_minz);
		Point3d mmM = new Point3d(d_minx, d_miny, d_maxz);
		Point3d mMm = new Point3d(d_minx, d_maxy, d_minz);
		Point3d mMM = new Point3d(d_minx, d_maxy, d_maxz);
		Point3d Mmm = new Point3d(d_maxx, d_miny, d_minz);
		Point3d MmM = new Point3d(d_maxx, d_miny, d_maxz);
		Point3d MMm = new Point3d(d_maxx, d_maxy, d_minz);
		Point3d MMM = new Point3d(d_maxx, d_maxy, d_maxz);

		return new Point3d[][] {
			{mMm, mmm, mmM, mMM}, /* NEG_X */
			{Mmm, MMm, MMM, MmM}, /* POS_X */

			{mmm, Mmm, MmM, mmM}, /* NEG_Y */
			{MMm, mMm, mMM, MMM}, /* POS_Y */

			{mmm, mMm, MMm, Mmm}, /* NEG_Z */
			{mmM, MmM, MMM, mMM}, /* POS_Z */
		};
	}

	@Override
	public String toString() {
		return "AABox{" + getMin() + " --> " + getMax() + "}";
	}

	@Override
	public Object clone() {
		return new AABox(this);
	}
}
