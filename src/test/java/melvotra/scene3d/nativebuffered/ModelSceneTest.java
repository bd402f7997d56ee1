package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeLib;

class ModelSceneTest {

    /** scene graph object */
    private static class Geom extends ISceneObject {
        private static final long serialVersionUID = 1L;
        @SuppressWarnings("rawtypes")
        @Override public Class resolveNativeClass() { return Geom.class; }
    }

    /** self-rendering object */
    private static class Label extends ANativeObject implements IRenderable {
        private static final long serialVersionUID = 1L;
        @SuppressWarnings("rawtypes")
        @Override public Class resolveNativeClass() { return Label.class; }
    }

    @Test
    void sendsRenderOptionsToTheScene() {
        ModelScene scene = new ModelScene();
        SceneRenderOptions opts = scene.getDrawProps();
        assertEquals(ISceneRenderOptions.LIGHTMODEL.defVal, opts.lightModel);
        assertEquals(ISceneRenderOptions.DRAW_TEXTURES.defVal, opts.drawTextures);
        assertArrayEquals(ISceneRenderOptions.SOLID_POLYGON_OFFSET.defVal, opts.solidPolygonOffset);

        opts.lightModel = ISceneRenderOptions.LightModel.INFINITE_CAMERA;
        opts.drawWireframe = true;
        opts.outlinePolygonOffset = new float[] {2f, 3f};
        opts.opacityFactor = 0.5f;
        scene.setDrawProps(opts);
        SceneRenderOptions read = scene.getDrawProps();
        assertNotSame(opts, read);
        assertEquals(ISceneRenderOptions.LightModel.INFINITE_CAMERA, read.lightModel);
        assertTrue(read.drawWireframe);
        assertArrayEquals(new float[] {2f, 3f}, read.outlinePolygonOffset);
        assertEquals(0.5f, read.opacityFactor);
    }

    @Test
    void addsAndRemovesDisplayablesInChunks() {
        ModelScene scene = new ModelScene();
        List<IDisplayable> objs = new ArrayList<>();
        for (int i = 0; i < 10_005; ++i) {
            objs.add(new Geom());
        }
        Label label = new Label();
        objs.add(label);
        scene.addObjects(objs);
        Native.manager.flush();
        assertEquals(10_006, NativeLib.countSceneObjects(scene.getKey()));

        scene.removeObjects(objs.subList(0, 10_001));
        scene.removeObjects(label);
        Native.manager.flush();
        assertEquals(4, NativeLib.countSceneObjects(scene.getKey()));
        assertEquals(ISceneRenderOptions.DRAW_OUTLINES.defVal, scene.getDrawProps().drawOutlines, "command stream still in step");
        scene.removeAllObjects();
        Native.manager.flush();
        assertEquals(0, NativeLib.countSceneObjects(scene.getKey()));
    }

}
