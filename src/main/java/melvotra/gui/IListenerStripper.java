package melvotra.gui;

/** Holds listeners taken off a component (see {@link guiUtil#stripListeners}) so that they can be put back.
 */
@FunctionalInterface
public interface IListenerStripper
{
	/** Adds the removed listeners back. */
	void restore();
}
