package melvotra.scene3d.nativebuffered;

/**
 * Render surface that can be picked: it reports the depth rendered at a pixel.
 */
public interface IConcreteRenderSurface extends IRenderSurface {

	/**
	 * @param sx surface x, in pixels
	 * @param sy surface y, in pixels
	 * @return the depth buffer value at the pixel, 1 where nothing was drawn
	 */
	public float getZValue(int sx, int sy);

}
