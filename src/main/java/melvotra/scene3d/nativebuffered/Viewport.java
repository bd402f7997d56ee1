package melvotra.scene3d.nativebuffered;

/**
 * Rectangle of a render surface, in surface pixels, with the origin at the lower left.
 */
public record Viewport(int x, int y, int width, int height) {

	/** @return the smallest viewport holding this one and vp */
	public Viewport union(Viewport vp) {
		int x0 = Math.min(x, vp.x), y0 = Math.min(y, vp.y);
		int x1 = Math.max(x + width, vp.x + vp.width), y1 = Math.max(y + height, vp.y + vp.height);
		return new Viewport(x0, y0, x1 - x0, y1 - y0);
	}

}
