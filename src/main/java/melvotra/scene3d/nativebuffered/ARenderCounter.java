package melvotra.scene3d.nativebuffered;

/**
 * Render requests of a surface, which can be paused: while paused (pauses nest), requests are
 * gathered into one viewport and rendered when the last pause ends.
 */
public abstract class ARenderCounter {

	private int d_pauses = 0;
	private Viewport d_pending = null;

	/** Renders the viewport now. */
	protected abstract void forceRender(Viewport vp);

	/** @return the viewport of the whole surface */
	protected abstract Viewport getFullVP();

	public synchronized void pauseRender() {
		++d_pauses;
	}

	/** Renders the whole surface, or defers it while paused. */
	public void render() {
		render(getFullVP());
	}

	/** Renders the viewport, or defers it while paused. */
	public void render(Viewport clippingVP) {
		synchronized (this) {
			if (d_pauses > 0) {
				d_pending = d_pending == null ? clippingVP : d_pending.union(clippingVP);
				return;
			}
		}
		forceRender(clippingVP);
	}

	/** Ends a pause; when the last one ends, renders what was requested meanwhile. */
	public void resumeRender() {
		resumeRender(true);
	}

	/**
	 * Ends a pause.
	 * @param render whether to render, once the last pause ends, what was requested meanwhile; else it is dropped
	 */
	public void resumeRender(boolean render) {
		Viewport vp;
		synchronized (this) {
			if (d_pauses == 0 || --d_pauses > 0) {
				return;
			}
			vp = d_pending;
			d_pending = null;
		}
		if (render && vp != null) {
			forceRender(vp);
		}
	}

}
