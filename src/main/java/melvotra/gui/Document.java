package melvotra.gui;

/** The data an {@link Application} works on (see {@link Application#createDocument()}).
 */
public interface Document
{
}
