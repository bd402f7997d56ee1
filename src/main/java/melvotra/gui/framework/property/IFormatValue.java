package melvotra.gui.framework.property;

/**
 * Formats a value from a domain object (or other source objects e.g. linked products) for display in the gui.
 */
public interface IFormatValue<SrcT,ValT> {
	/**
	 * Formats the domain object related to this value, for both tool tips and text resource representation
	 * @param src        The domain object to format, or null if not applicable
	 * @param val        The value of the property for this domain object (MUST NOT BE NULL)
	 * @return           a localized string description of the object
	 */
	String format(SrcT src, ValT val);
}
