package melvotra.geometry.manip;

/** Thrown when a handle cannot move its geometry to the requested location */
public class ManipException extends Exception {
	private static final long serialVersionUID = 1L;
}
