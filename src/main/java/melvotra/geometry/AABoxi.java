/*
 * Stores an integer axis-aligned box as six closed bounds, grows it to enclose points or other
 * boxes, and answers point and box queries against it. A new box starts inverted, with min at
 * Integer.MAX_VALUE and max at Integer.MIN_VALUE, so the first add snaps both corners onto the
 * added point and isValid stays false until then. Queries come in a closed form (contains,
 * intersects, test) that counts faces as inside, and an open form (innerPt, cull, intersectsInner)
 * that does not. Corner accessors pick min or max per axis in x, y, z letter order, and getCorner,
 * getVerts and getFaces use the same numbering.
 */
package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3i;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.util.theUtil;

public class AABoxi implements Serializable, Cloneable, ISearchVol, ITest<AABoxi>
{
	static final long serialVersionUID = 1L;

	/**
	 * Bounds are kept ordered per axis by the add methods only; the set methods and expandEq store
	 * whatever values they are given without checking.
	 */
	private int d_minx;
	private int d_miny;
	private int d_minz;

	private int d_maxx;
	private int d_maxy;
	private int d_maxz;

	public AABoxi() {
		// Inverted sentinel bounds: any point added later is below min and above max on every
		// axis, so adding (3,-1,5) makes min and max both (3,-1,5).
		this(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
	}
	
	public AABoxi(AABoxi box) {
		this(box.d_minx, box.d_miny, box.d_minz, box.d_maxx, box.d_maxy, box.d_maxz);
	}
	
	public AABoxi(Point3i min, Point3i max) {
		set(min, max);
	}

	public AABoxi(int minx, int miny, int minz, int maxx, int maxy, int maxz) {
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}

	/**
	 * A one-point box is valid, with zero width, depth and height.
	 */
	public AABoxi(Point3i p) {
		d_minx = d_maxx = p.x;
		d_miny = d_maxy = p.y;
		d_minz = d_maxz = p.z;
	}

	/**
	 * Called with no points, the box stays in the inverted state set by the default constructor.
	 */
	public AABoxi(Point3i... points) {
		this();
		add(points);
	}

	public int getWidth() {
		return d_maxx - d_minx;
	}

	public int getDepth() {
		return d_maxy - d_miny;
	}

	public int getHeight() {
		return d_maxz - d_minz;
	}

	/**
	 * Spans the whole int range, so contains is true for every point.
	 */
	public static AABoxi largest() {
		return new AABoxi(new Point3i(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE),
				new Point3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE));
	}

	public void reset() {
		d_minz = d_miny = d_minx = Integer.MAX_VALUE;
		d_maxz = d_maxy = d_maxx = Integer.MIN_VALUE;
	}
	
	@Override
	public boolean isValid() {
		return d_minx <= d_maxx && d_miny <= d_maxy && d_minz <= d_maxz;
	}

	public void set(Point3i min, Point3i max) {
		d_minx = min.x;
		d_miny = min.y;
		d_minz = min.z;
		d_maxx = max.x;
		d_maxy = max.y;
		d_maxz = max.z;
	}

	public void set(int minx, int miny, int minz, int maxx, int maxy, int maxz) {
		d_minx = minx;
		d_miny = miny;
		d_minz = minz;
		d_maxx = maxx;
		d_maxy = maxy;
		d_maxz = maxz;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("AABoxi{");
		sb.append(getMin().toString() + " --> ");
		sb.append(getMax().toString() + "}");
		return sb.toString();
	}

	/**
	 * Integer division truncates toward zero: min 0 and max 3 give 1, while min -3 and max 0 give
	 * -1.
	 */
	public Point3i getCenter() {
		return new Point3i((d_minx + d_maxx) / 2, (d_miny + d_maxy) / 2, (d_minz + d_maxz) / 2);
	}

	public Point3i getMin() {
		return new Point3i(d_minx, d_miny, d_minz);
	}

	public Point3i getMax() {
		return new Point3i(d_maxx, d_maxy, d_maxz);
	}
	
	public Point3i[] getVerts() {
		return getVerts(true);
	}
	/**
	 * Corners are ordered so that index bits 2, 1 and 0 choose max over min for x, y and z,
	 * matching getCorner. With allowShared false, the first and last entries are replaced by fresh
	 * copies.
	 */
	public Point3i[] getVerts(boolean allowShared) {
		Point3i[] verts = new Point3i[8];
		verts[0] = mmm();
		verts[1] = mmM();
		verts[2] = mMm();
		verts[3] = mMM();
		verts[4] = Mmm();
		verts[5] = MmM();
		verts[6] = MMm();
		verts[7] = MMM();
		if (!allowShared) {
			verts[0] = new Point3i(verts[0]);
			verts[7] = new Point3i(verts[7]);
		}
		return verts;
	}

	public int getMinX() {
		return d_minx;
	}

	public int getMinY() {
		return d_miny;
	}

	public int getMinZ() {
		return d_minz;
	}

	public int getMaxX() {
		return d_maxx;
	}

	public int getMaxY() {
		return d_maxy;
	}

	public int getMaxZ() {
		return d_maxz;
	}
	
	@Override
	public void add(ISearchVol vol) {
		// Volumes of any other type are ignored and leave this box unchanged.
		if (vol instanceof AABoxi) {
			add((AABoxi)vol);
		}
	}

	/**
	 * Union by per-axis min and max. Adding a freshly reset box changes nothing, because its min
	 * is above and its max below every bound.
	 */
	public void add(AABoxi box) {
		if (box.d_minx < d_minx) d_minx = box.d_minx;
		if (box.d_maxx > d_maxx) d_maxx = box.d_maxx;

		if (box.d_miny < d_miny) d_miny = box.d_miny;
		if (box.d_maxy > d_maxy) d_maxy = box.d_maxy;

		if (box.d_minz < d_minz) d_minz = box.d_minz;
		if (box.d_maxz > d_maxz) d_maxz = box.d_maxz;
	}

	public void add(Point3i... points) {
		for (Point3i p : points) {
			add(p);
		}
	}

	public void add(Point3i p) {
		addPoint(p.x, p.y, p.z);
	}

	public void addPoint(int x, int y, int z) {
		if (x < d_minx) d_minx = x;
		if (x > d_maxx) d_maxx = x;

		if (y < d_miny) d_miny = y;
		if (y > d_maxy) d_maxy = y;

		if (z < d_minz) d_minz = z;
		if (z > d_maxz) d_maxz = z;
	}

	/**
	 * Plain product of edge lengths, so a single point or a flat box has volume 0.
	 */
	public int volume() {
		return (d_maxx - d_minx) * (d_maxy - d_miny) * (d_maxz - d_minz);
	}
	/**
	 * Epsilon is added to each extent. With 1 this counts the integer cells covered inclusively:
	 * (0,0,0) to (2,2,2) gives 3*3*3 = 27, and a single point gives 1.
	 */
	public int volume(int epsilon) {
		int dx = d_maxx - d_minx + epsilon;
		int dy = d_maxy - d_miny + epsilon;
		int dz = d_maxz - d_minz + epsilon;
		return dx * dy * dz;
	}
	
	@Override
	public double volumeEps() {
		return volume(1);
	}

	/**
	 * Make sure box encloses a volume along each dimension
	 *
	 * @param unsetVal half-size of the box used if box is currently inverted or a single point
	 * @param offsetVal offset applied on each side along an axis of zero extent
	 * @return this box
	 */
	public AABoxi ensureValidSize(int unsetVal, int offsetVal) {
		// getMin and getMax return new points, so the edits below stay local until set copies them
		// back.
		Point3i min = getMin();
		Point3i max = getMax();

		if (!isValid()) {
			//set box to a cube of half-size unsetVal centered at origin
			set(new Point3i(-unsetVal, -unsetVal, -unsetVal), new Point3i(unsetVal, unsetVal, unsetVal));
		}
		else {
			if (min.equals(max)) {
				//set in a cube of half-size unsetVal centered around point
				set(new Point3i(min.x - unsetVal, min.y - unsetVal, min.z - unsetVal),
						new Point3i(max.x + unsetVal, max.y + unsetVal, max.z + unsetVal));
			}
			else {
				// Only axes of zero extent are widened. For example, min (1,2,3) and max (1,5,7)
				// with offsetVal 2 become min (-1,2,3) and max (3,5,7).
				if (min.x == max.x) {
					min.x -= offsetVal;
					max.x += offsetVal;
				}
				if (min.y == max.y) {
					min.y -= offsetVal;
					max.y += offsetVal;
				}
				if (min.z == max.z) {
					min.z -= offsetVal;
					max.z += offsetVal;
				}
				set(min, max);
			}
		}
		return this;
	}

	/**
	 * Returns true only for points strictly inside on every axis. A point on any face counts as
	 * outside, so the result agrees with innerPt.
	 */
	public boolean cull(Point3i point) {
		boolean outside =
			(point.x <= d_minx || point.x >= d_maxx) ||
			(point.y <= d_miny || point.y >= d_maxy) ||
			(point.z <= d_minz || point.z >= d_maxz);
		return !outside;
	}

	public boolean equals(Object obj) {
		if (obj instanceof AABoxi) {
			AABoxi box = ((AABoxi)obj);
			return d_minx == box.d_minx
				&& d_miny == box.d_miny
				&& d_minz == box.d_minz

				&& d_maxx == box.d_maxx
				&& d_maxy == box.d_maxy
				&& d_maxz == box.d_maxz;
		}
		return false;
	}

	public int hashCode() {
		// Equal boxes have equal coordinate sums and therefore equal hashes. Different boxes with
		// the same sum also share a hash input.
		return theUtil.hashCode(
			d_minx + d_miny + d_minz +
			d_maxx + d_maxy + d_maxz);
	}

	/**
	 * Builds the copy through the copy constructor rather than Object.clone.
	 */
	public Object clone() {
		return new AABoxi(this);
	}

	public ConvexHull.PointClassify classify (Point3i p) {
		// innerPt must run first, because contains is also true for interior points; only boundary
		// points reach the ON result.
		if (innerPt(p)) return ConvexHull.PointClassify.INSIDE;
		if (contains(p)) return ConvexHull.PointClassify.ON;
		return ConvexHull.PointClassify.OUTSIDE;
	}

	public boolean contains(Point3i p) {
		return  d_minx <= p.x &&
			p.x <= d_maxx &&
			d_miny <= p.y &&
			p.y <= d_maxy &&
			d_minz <= p.z &&
			p.z <= d_maxz;
	}

	public boolean containsOneOf(Point3i... points) {
		for (Point3i p : points) {
			if (contains(p)) {
				return true;
			}
		}
		return false;
	}

	//test inner points only
	public boolean innerPt(Point3i pt) {
		return  d_minx < pt.x &&
			pt.x < d_maxx &&
			d_miny < pt.y &&
			pt.y < d_maxy &&
			d_minz < pt.z &&
			pt.z < d_maxz;
	}

	@Override
	public Containment test(AABoxi bb) {
		// The result describes bb relative to this box: INSIDE means bb lies wholly within it.
		return Encloses(
			d_minx, d_miny, d_minz,
			d_maxx, d_maxy, d_maxz,
			bb.d_minx, bb.d_miny, bb.d_minz,
			bb.d_maxx, bb.d_maxy, bb.d_maxz
		);
	}
	
	private static Containment Encloses(
		int minx1, int miny1, int minz1,
		int maxx1, int maxy1, int maxz1,
		int minx2, int miny2, int minz2,
		int maxx2, int maxy2, int maxz2
	) {
		// First checks closed-interval overlap on all three axes, and failing any axis gives
		// OUTSIDE. Overlapping boxes give INSIDE when the second lies within the first on every
		// axis, otherwise INTERSECTS. For example, x ranges 0..10 and 10..12 touch, so the result
		// is INTERSECTS.
		return ((minx1 <= maxx2 && minx2 <= maxx1) &&
			(miny1 <= maxy2 && miny2 <= maxy1) &&
			(minz1 <= maxz2 && minz2 <= maxz1)
			) ? (
				(minx1 <= minx2 && maxx2 <= maxx1) &&
				(miny1 <= miny2 && maxy2 <= maxy1) &&
				(minz1 <= minz2 && maxz2 <= maxz1)
			) ? Containment.INSIDE
			: Containment.INTERSECTS
			: Containment.OUTSIDE;
	}

	public boolean intersects(AABoxi bb) {
		Point3i p1Min = this.getMin();
		Point3i p1Max = this.getMax();
		Point3i p2Min = bb.getMin();
		Point3i p2Max = bb.getMax();

		// Closed test: boxes that share only a face or an edge count as intersecting.
		return (p1Min.x <= p2Max.x && p1Max.x >= p2Min.x) &&
				(p1Min.y <= p2Max.y && p1Max.y >= p2Min.y) &&
				(p1Min.z <= p2Max.z && p1Max.z >= p2Min.z);
	}

	public boolean intersectsInner(AABoxi bb) {
		Point3i p1Min = this.getMin();
		Point3i p1Max = this.getMax();
		Point3i p2Min = bb.getMin();
		Point3i p2Max = bb.getMax();

		// Open test: the boxes must overlap with positive extent on every axis, so boxes that only
		// touch at a face return false here.
		return (p1Min.x < p2Max.x && p1Max.x > p2Min.x) &&
				(p1Min.y < p2Max.y && p1Max.y > p2Min.y) &&
				(p1Min.z < p2Max.z && p1Max.z > p2Min.z);
	}
	
	/**
	 * Grows every side by dim. A negative dim shrinks the box and can leave it inverted.
	 */
	public void expandEq(int dim) {
		set(d_minx-dim, d_miny-dim, d_minz-dim, d_maxx+dim, d_maxy+dim, d_maxz+dim);
	}
	

	/**
	 * Each letter picks min (lower case) or max (upper case) for x, y and z in turn; these
	 * overloads return new points.
	 */
	public Point3i mmm() { return getMin(); }
	public Point3i mmM() { return new Point3i(d_minx, d_miny, d_maxz); }
	public Point3i mMm() { return new Point3i(d_minx, d_maxy, d_minz); }
	public Point3i mMM() { return new Point3i(d_minx, d_maxy, d_maxz); }
	public Point3i Mmm() { return new Point3i(d_maxx, d_miny, d_minz); }
	public Point3i MmM() { return new Point3i(d_maxx, d_miny, d_maxz); }
	public Point3i MMm() { return new Point3i(d_maxx, d_maxy, d_minz); }
	public Point3i MMM() { return getMax(); }
	
	/**
	 * These overloads write into the caller's point and return it, so no new point is allocated.
	 */
	public Point3i mmm(Point3i p) { p.set(d_minx, d_miny, d_minz); return p; }
	public Point3i mmM(Point3i p) { p.set(d_minx, d_miny, d_maxz); return p; }
	public Point3i mMm(Point3i p) { p.set(d_minx, d_maxy, d_minz); return p; }
	public Point3i mMM(Point3i p) { p.set(d_minx, d_maxy, d_maxz); return p; }
	public Point3i Mmm(Point3i p) { p.set(d_maxx, d_miny, d_minz); return p; }
	public Point3i MmM(Point3i p) { p.set(d_maxx, d_miny, d_maxz); return p; }
	public Point3i MMm(Point3i p) { p.set(d_maxx, d_maxy, d_minz); return p; }
	public Point3i MMM(Point3i p) { p.set(d_maxx, d_maxy, d_maxz); return p; }
	
	public Point3i getCorner(int index, Point3i result) {
		// Any index outside 0 to 6, including negative ones, falls through to the all-max corner.
		return switch (index) {
			case 0 -> mmm(result);
			case 1 -> mmM(result);
			case 2 -> mMm(result);
			case 3 -> mMM(result);
			case 4 -> Mmm(result);
			case 5 -> MmM(result);
			case 6 -> MMm(result);
			default -> MMM(result);
		};
	}
	
	/**
	 * Rows list the faces in NEG_X, POS_X, NEG_Y, POS_Y, NEG_Z, POS_Z order, each as four corners
	 * wound so the right-hand rule gives the outward normal. On a unit box, the NEG_X edges
	 * (0,-1,0) then (0,0,1) cross to (-1,0,0). Corner objects are shared between rows, so changing
	 * one point changes every face that uses it.
	 */
	public Point3i[][] getFaces() {
		Point3i mmm = mmm();
		Point3i mmM = mmM();
		Point3i mMm = mMm();
		Point3i mMM = mMM();
		Point3i Mmm = Mmm();
		Point3i MmM = MmM();
		Point3i MMm = MMm();
		Point3i MMM = MMM();
		
		return  new Point3i[][] {
			{mMm, mmm, mmM, mMM}, /* NEG_X */
			{Mmm, MMm, MMM, MmM}, /* POS_X */

			{mmm, Mmm, MmM, mmM}, /* NEG_Y */
			{MMm, mMm, mMM, MMM}, /* POS_Y */

			{mmm, mMm, MMm, Mmm}, /* NEG_Z */
			{mmM, MmM, MMM, mMM}, /* POS_Z */
		};
	}
	
	/**
	 * Passes the six int bounds unchanged to the double-valued box constructor.
	 */
	public AABox toAABoxd() {
        return new AABox(d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz);
    }

    public AABoxf toAABoxf() {
        return new AABoxf(d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz);
    }
}
