/*
 * Concrete surface that renders by sending a render call with the clipping viewport, and that can
 * read back the depth value under a screen pixel.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.Native;

public class ConcreteRenderSurface extends ARenderSurface {

	private static final long serialVersionUID = 8815253727963862785L;
	private static final int method_render   = 0,
			method_getZValue = 1;

	static {
		nb3dUtil.registerTypes();
	}

	public ConcreteRenderSurface() {
		super();
	}

	protected ConcreteRenderSurface(Integer key, long cptr) {
		super(key, cptr);
	}

	@Override public Class resolveNativeClass() {
		return ConcreteRenderSurface.class;
	}

	/**
	 * Flushing right after queuing the render call pushes the request out immediately.
	 */
	@Override protected void forceRender(Viewport vp) {
		Native.manager.execMethod(ConcreteRenderSurface.class, this, method_render, new Object[] {vp});
		Native.manager.flush();
	}

	@Override
	public void repaint() {
		render();
	}

	public float getZValue(int sx, int sy) {
		return Native.manager.exec(ConcreteRenderSurface.class, this, method_getZValue,
				s -> s.readFloat(),
				sx, sy
		);
	}

}
