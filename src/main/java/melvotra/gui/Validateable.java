package melvotra.gui;

/** A component whose data can be checked before it is used.
 */
public interface Validateable
{
	/** Checks the data.
	 * @param showWarn true to tell the user what is wrong
	 * @param allowModify true if invalid data may be put back to a valid state
	 * @return true if the data is valid
	 */
	boolean validateData(boolean showWarn, boolean allowModify);
}
