package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativeObject;

/**
 * Native layout panel of a render surface; the surface's root panel defines what it renders.
 */
public class RenderPanel extends ANativeObject {

	private static final long serialVersionUID = 3962207554152270541L;

	public RenderPanel() {
		super();
	}

	protected RenderPanel(Integer key, long cptr) {
		super(key, cptr);
	}

	@SuppressWarnings("rawtypes")
	@Override public Class resolveNativeClass() {
		return RenderPanel.class;
	}

}
