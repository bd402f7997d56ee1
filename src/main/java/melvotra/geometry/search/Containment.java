package melvotra.geometry.search;

/**
 * How a tested volume lies relative to a search region.
 */
public enum Containment
{
	/** no part of the volume is in the region */
	OUTSIDE(false),
	/** the volume is partly in the region */
	INTERSECTS(true),
	/** the volume is entirely in the region */
	INSIDE(true);

	/** true if some part of the volume is in the region */
	public final boolean positive;
	/** true if no part of the volume is in the region */
	public final boolean negative;

	Containment(boolean positive) {
		this.positive = positive;
		this.negative = !positive;
	}
}
