package melvotra.gui;

/** An error to be shown to the user (see {@link Application#error(String, guiError)}).
 */
public interface guiError
{
	/** @return the message shown to the user */
	String getMessage();
}
