package melvotra.animate;

/**
 * A running animation, handed to whatever animates before each repaint.
 */
public interface IAnimSession {
}
