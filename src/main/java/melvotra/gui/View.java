package melvotra.gui;

/** A view shown in a {@link guiFrame}; the application tracks the active one.
 */
public interface View
{
}
