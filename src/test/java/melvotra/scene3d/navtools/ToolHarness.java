package melvotra.scene3d.navtools;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.function.IntFunction;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.gui.GuiTestUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.nativebuffered.ConcreteRenderSurface;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.tools.AdvancedTool;
import melvotra.scene3d.tools.transform.ITransformMgr;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;

/**
 * A 400x300 pixel top view (ortho camera over the xy working plane, 10 pixels per unit, origin at the
 * centre) on a stand-in render surface, with one geometry that transform tools transform.
 */
public class ToolHarness implements IToolController, ITransformMgr, AdvancedTool.IAppHook {
	public final ConcreteRenderSurface surface = new ConcreteRenderSurface();
	public final View view;
	public final GeomPicker picker;
	public final JPanel panel = new JPanel();
	public final JFrame frame = new JFrame();
	public final ModelScene toolScene = new ModelScene();
	public final INativeDisplayProps dispProps = new INativeDisplayProps() {
		@Override public double getCurveError() { return 0.01; }
		@Override public double getFaceError() { return 0.01; }
		@Override public Object getNativeMat(IMaterial mat) { return null; }
	};
	public IGeomNode geom;
	public int commits;
	private IntFunction<ITransform> d_pending;

	public ToolHarness(IGeom g) {
		surface.setSize(400, 300);
		view = new View(surface, new OrthoCamera(30));
		picker = new GeomPicker(view, dispProps);
		geom = GeomNodeUtil.newNode(g);
		picker.addSearch(p -> new DisplayGeom(geom, null));
		panel.setSize(400, 300);
		frame.getContentPane().add(panel);
	}

	/** Min corner of the geometry's bounds. */
	public Point3d where() { return geom.getBoundingBox(new AABox()).getMin(); }

	/** A mouse event at the window point of world (x, y). */
	public MouseEvent event(int id, double x, double y, int button, int mods) {
		return new MouseEvent(panel, id, System.currentTimeMillis(), mods, (int) Math.round(200 + 10 * x),
				(int) Math.round(150 - 10 * y), 1, false, button);
	}

	public void move(CursorTool tool, double x, double y) { onEdt(() -> tool.mouseMoved(event(MouseEvent.MOUSE_MOVED, x, y, 0, 0))); }

	/** Move to world (x, y) and click the left button there. */
	public void click(CursorTool tool, double x, double y) {
		move(tool, x, y);
		onEdt(() -> {
			tool.mousePressed(event(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK));
			tool.mouseReleased(event(MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON1, 0));
		});
	}

	/** Tools get their events on the event thread, as from Swing. */
	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			GuiTestUtil.onEdt(r::run);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// IToolController
	@Override public View getView() { return view; }
	@Override public GeomPicker getPicker() { return picker; }
	@Override public Plane3d getWorkingPlane() { return new Plane3d(new Vector3d(0, 0, 1), new Point3d()); }
	@Override public Unit[] getLengthUnits() { return new Unit[] {SI.METER}; }

	// IAppHook
	@Override public IUnitSrc getLengthUnitSrc() { return new ConstantUnitSrc(SI.METER); }
	@Override public Unit getNativeLengthUnit() { return SI.METER; }
	@Override public Unit getNativeAngleUnit() { return SI.RADIAN; }

	// ITransformMgr: previews nothing, applies the first transform on commit
	@Override public boolean getCopyMode() { return false; }
	@Override public void setCopyMode(boolean copyMode) { }
	@Override public boolean isTransforming() { return true; }
	@Override public boolean isTransforming(Object scn) { return false; }
	@Override public Object getProxySource(Object scn) { return null; }
	@Override public IDOF getDOF() { return IDOF.FREE; }
	@Override public void modify(IntFunction<ITransform> xform) { d_pending = xform; }
	@Override public boolean isTransformValid() { return true; }
	@Override public void commit(Runnable onCommit) {
		geom = geom.transform(d_pending.apply(0).getInfo());
		commits++;
		onCommit.run();
	}
	@Override public void cancel() { }
	@Override public void inputChanged() { }

}
