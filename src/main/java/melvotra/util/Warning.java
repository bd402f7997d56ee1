package melvotra.util;

/**
 * A problem met while doing something that is reported to the user afterwards (see {@link WarningReport}).
 * A warning answers "info" queries by key, which the report shows as columns; subclasses add keys of their own.
 */
public class Warning {
	/** Info key: the warning message. */
	public static final int INFO_MESSAGE = 0;
	/** Info key: the details. */
	public static final int INFO_DETAILS = 1;

	private final String d_message;
	private final String d_details;

	/**
	 * @param message what went wrong
	 * @param details more about it, may be empty
	 */
	public Warning(String message, String details) {
		d_message = message;
		d_details = details;
	}

	/**
	 * @param type an info key
	 * @return the info of that key, or null if the warning has none
	 */
	@SuppressWarnings("rawtypes")
	public Comparable getWarningInfo(int type) {
		switch(type) {
		case INFO_MESSAGE:
			return d_message;
		case INFO_DETAILS:
			return d_details;
		default:
			return null;
		}
	}
}
