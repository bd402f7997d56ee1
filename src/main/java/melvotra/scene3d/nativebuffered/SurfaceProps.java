package melvotra.scene3d.nativebuffered;

/**
 * Pixel format requested for a render surface.
 */
public class SurfaceProps {

	/** colour component type */
	public enum CompType {
		RGBA
	}

	public CompType compType = CompType.RGBA;
	/** samples per pixel for anti-aliasing, 0 for none */
	public int multisamples = 0;
	/** colour buffers: 2 for double buffering */
	public int nSurfs = 2;
	/** bits of red, green, blue, alpha */
	public int[] nColorBits = {8, 8, 8, 8};
	public int nAccumBitPlanes = 0;
	/** accumulation buffer bits of red, green, blue, alpha */
	public int[] nAccumColorBits = {0, 0, 0, 0};
	public int nDepthBits = 24;
	public int nStencilBits = 8;

}
