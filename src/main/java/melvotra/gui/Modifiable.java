package melvotra.gui;

/** A component whose data can be marked as modified by the user.
 */
public interface Modifiable
{
	/** @return true if the data was changed since the last {@code setModified(false)} */
	boolean isModified();

	void setModified(boolean modified);
}
