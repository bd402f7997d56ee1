package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import melvotra.scene3d.nativebuffered.IRenderSurface.Version;

class RenderComponentTest {

    private static RenderComponent newComponent(int major, int minor) {
        return new RenderComponent(new RenderComponent.ContextRequest(new Version(major, minor, 0)), new SurfaceProps());
    }

    private static JFrame show(RenderComponent comp) throws Exception {
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.add(comp);
            frame.setSize(320, 240);
            frame.setVisible(true);
        });
        waitFor(comp::isInitialized);
        return frame;
    }

    private static void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); ++i) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean(), "timed out");
    }

    @Test
    void rendersInFrameAndFollowsResizes() throws Exception {
        RenderComponent comp = newComponent(3, 3);
        List<RenderComponent> initialized = new ArrayList<>();
        comp.addResourceInitListener(initialized::add);
        JFrame frame = show(comp);
        try {
            assertTrue(comp.validateResources());
            assertEquals(List.of(comp), initialized);
            RenderWindow surf = comp.getRenderSurface();
            assertEquals(comp.getWidth(), surf.getWidth());
            assertEquals(comp.getHeight(), surf.getHeight());

            SwingUtilities.invokeAndWait(() -> frame.setSize(500, 420));
            waitFor(() -> comp.getWidth() > 320 && surf.getWidth() == comp.getWidth() && surf.getHeight() == comp.getHeight());
            assertEquals(1f, comp.getZValue(comp.getWidth() / 2, comp.getHeight() / 2), "nothing drawn: cleared depth");

            SwingUtilities.invokeAndWait(comp::redraw);
            assertTrue(surf.getFPSTimer().getFPS() > 0, "frame timed");

            int[] renders = {0};
            SwingUtilities.invokeAndWait(() -> {
                comp.setRenderer((s, vp) -> { renders[0]++; throw new IllegalStateException("drawing failed"); });
                assertThrows(IllegalStateException.class, comp::redraw);
                comp.setRenderer((s, vp) -> renders[0]++);
                comp.redraw();
            });
            assertEquals(2, renders[0], "renders again after a failed render");
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        assertFalse(comp.isInitialized(), "resources freed with the window");
    }

    @Test
    void unsupportedContextFailsValidationAndDoesNotRender() throws Exception {
        RenderComponent comp = newComponent(9, 0);
        JFrame frame = show(comp);
        try {
            ExecutionException e = assertThrows(ExecutionException.class, comp::validateResources);
            assertTrue(e.getCause().getMessage().contains("OpenGL 9.0"), e.getCause().getMessage());
            assertFalse(comp.isResourcesValid());
            SwingUtilities.invokeAndWait(comp::redraw);
            assertEquals(0, comp.getRenderSurface().getFPSTimer().getFPS());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void sharingSurfaceNotYetInitializedSharesWithThisOneInstead() throws Exception {
        RenderComponent first = newComponent(3, 3);
        RenderComponent second = new RenderComponent(new SurfaceProps(), first);
        JFrame secondFrame = show(second);
        JFrame firstFrame = null;
        try {
            assertTrue(second.validateResources());
            assertSame(second, first.getRenderSurface().getSharingSurface());
            firstFrame = show(first);
            assertTrue(first.validateResources(), "shares with the initialized surface");
        } finally {
            SwingUtilities.invokeAndWait(secondFrame::dispose);
            if (firstFrame != null) {
                SwingUtilities.invokeAndWait(firstFrame::dispose);
            }
        }
    }

}
