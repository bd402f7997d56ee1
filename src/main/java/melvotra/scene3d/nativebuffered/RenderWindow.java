package melvotra.scene3d.nativebuffered;

/**
 * Render surface of the native window of a {@link RenderComponent}, which may share its
 * resources (textures, buffers, shaders) with another surface.
 */
public class RenderWindow extends ConcreteRenderSurface {

	private static final long serialVersionUID = -1405306853125014877L;

	private transient IRenderSurface d_sharingSurface;

	/** @param sharingSurface surface to share resources with, null for none */
	public RenderWindow(IRenderSurface sharingSurface) {
		super();
		d_sharingSurface = sharingSurface;
	}

	@SuppressWarnings("rawtypes")
	@Override public Class resolveNativeClass() {
		return RenderWindow.class;
	}

	public IRenderSurface getSharingSurface() {
		return d_sharingSurface;
	}

	public void setSharingSurface(IRenderSurface sharingSurface) {
		d_sharingSurface = sharingSurface;
	}

}
