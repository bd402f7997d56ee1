package melvotra.scene3d.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.util.TeciProps;

/** The OpenGL context requested from the preferences. */
class RenderPrefsTest {
	@Test
	void contextRequestFollowsThePreferences() {
		TeciProps prefs = new TeciProps();
		RenderComponent.ContextRequest req = RenderPrefs.getDefaultOpenGLContextRequest(prefs, new IRenderSurface.Version(3, 2, 0));
		assertEquals(3, req.minVersion().major);
		assertEquals(3, req.minVersion().minor, "the default 3.3 is above the minimum");
		assertEquals("CORE", req.profile().name());
		assertFalse(req.forward() || req.debug() || req.validateShaders());

		prefs.set(RenderPrefs.PROP_GL_VERSION_MAJOR, 4);
		prefs.set(RenderPrefs.PROP_GL_VERSION_MINOR, 1);
		prefs.set(RenderPrefs.PROP_GL_PROFILE, "compatibility");
		prefs.set(RenderPrefs.PROP_GL_DEBUG, true);
		req = RenderPrefs.getDefaultOpenGLContextRequest(prefs, new IRenderSurface.Version(3, 2, 0));
		assertEquals(4, req.minVersion().major);
		assertEquals(1, req.minVersion().minor);
		assertEquals("COMPATIBILITY", req.profile().name());
		assertTrue(req.debug());
		List<String> args = new ArrayList<>();
		RenderPrefs.ResultsGlTransferProps.DEBUG.addArgs(prefs, args::add);
		prefs.set(RenderPrefs.PROP_GL_FORWARD, false);
		RenderPrefs.ResultsGlTransferProps.FORWARD.addArgs(prefs, args::add);
		assertEquals(List.of("-gl.debug"), args, "a boolean option is passed when true");

		prefs.set(RenderPrefs.PROP_GL_PROFILE, "fancy");
		System.setProperty(RenderPrefs.PROP_GL_VERSION_MAJOR.key.toString(), "2");
		try {
			req = RenderPrefs.getDefaultOpenGLContextRequest(prefs, new IRenderSurface.Version(3, 2, 0));
		}
		finally {
			System.clearProperty(RenderPrefs.PROP_GL_VERSION_MAJOR.key.toString());
		}
		assertEquals(3, req.minVersion().major, "a system property below the minimum: the minimum");
		assertEquals(2, req.minVersion().minor);
		assertEquals("CORE", req.profile().name(), "an unknown profile: the default");
	}
}
