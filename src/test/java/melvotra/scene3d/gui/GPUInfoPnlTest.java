package melvotra.scene3d.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import melvotra.gui.GuiTestUtil;
import melvotra.scene3d.nativebuffered.ConcreteRenderSurface;

/** The GPU panel shows what the renderer reports. */
class GPUInfoPnlTest {

	private static void texts(Component c, List<String> out) {
		if (c instanceof JLabel)
			out.add(((JLabel) c).getText());
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				texts(child, out);
	}

	@Test
	void showsTheRenderersInfo() throws Exception {
		ConcreteRenderSurface surface = new ConcreteRenderSurface();
		List<String> shown = new ArrayList<>();
		GuiTestUtil.onEdt(() -> texts(new GPUInfoPnl(surface::getOpenGLInfo, true), shown));
		String all = String.join("|", shown);
		assertTrue(all.contains("melvotra"), all); // vendor
		assertTrue(all.contains("nb3d stand-in"), all); // renderer
		assertTrue(all.contains("4.6.0 (core)"), all); // actual version with its profile
	}
}
