package melvotra.scene3d.nativebuffered;

/**
 * Displayable that renders itself (e.g. text renderers) rather than being part of the scene graph.
 */
public interface IRenderable extends IDisplayable {
}
