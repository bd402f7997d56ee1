package melvotra.scene3d.picking;

/**
 * Thrown by a collector while picking to stop the search through the remaining geometry
 * (e.g. once the first hit is all that is wanted).
 */
public class CancelObjectPicking extends Exception {
    private static final long serialVersionUID = 1L;
}
