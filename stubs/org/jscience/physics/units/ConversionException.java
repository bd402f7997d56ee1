// Stand-in for JScience 3's org.jscience.physics.units.ConversionException (not served).
package org.jscience.physics.units;

/** Thrown when converting between units of different dimensions. */
public class ConversionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ConversionException(String message)
	{
		super(message);
	}
}
