package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RenderSurfaceTest {

    /** records what it renders */
    private static class RecordingSurface extends ConcreteRenderSurface {
        private static final long serialVersionUID = 1L;
        final List<Viewport> rendered = new ArrayList<>();
        @Override protected void forceRender(Viewport vp) {
            rendered.add(vp);
            super.forceRender(vp);
        }
    }

    @Test
    void keepsRootPanelSizeAndReportsContext() {
        ConcreteRenderSurface surf = new ConcreteRenderSurface();
        RenderPanel root = surf.getRootPanel();
        assertNotNull(root);
        assertSame(root, surf.getRootPanel());
        RenderPanel panel = new RenderPanel();
        surf.setRootPanel(panel);
        assertSame(panel, surf.getRootPanel());

        surf.setSize(640, 480);
        assertEquals(new Dimension(640, 480), surf.getSize());
        assertEquals(640, surf.getWidth());

        IRenderSurface.OpenGLInfo info = surf.getOpenGLInfo();
        assertEquals(info.vendor() + " " + info.renderer(), surf.getRenderID());
        assertTrue(info.supportedVersion().compareTo(new IRenderSurface.Version(3, 3, 0)) >= 0);
        assertEquals(info.version().version.major, info.supportedVersion().major);
        assertNotNull(surf.getAdapter());
        IRenderSurface.SurfPrefs prefs = surf.testRenderPrefs();
        assertFalse(Double.isNaN(prefs.anisotropicFiltering));
        assertTrue(prefs.multisamples >= 0);
    }

    @Test
    void pausedRendersAreMergedUntilTheLastResume() {
        RecordingSurface surf = new RecordingSurface();
        surf.setSize(100, 50);
        surf.render();
        assertEquals(List.of(new Viewport(0, 0, 100, 50)), surf.rendered);

        surf.pauseRender();
        surf.pauseRender();
        surf.render(new Viewport(0, 0, 10, 10));
        surf.render(new Viewport(20, 5, 10, 10));
        surf.resumeRender();
        assertEquals(1, surf.rendered.size(), "still paused");
        surf.resumeRender();
        assertEquals(List.of(new Viewport(0, 0, 100, 50), new Viewport(0, 0, 30, 15)), surf.rendered);

        surf.pauseRender();
        surf.render();
        surf.resumeRender(false);
        surf.resumeRender();
        assertEquals(2, surf.rendered.size(), "dropped, and an unpaused resume renders nothing");
    }

}
