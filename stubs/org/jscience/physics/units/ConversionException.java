// Replacement for the JScience 3 units API (org.jscience.physics.units), written from this project's calls.
package org.jscience.physics.units;

/** Thrown when values are converted between units of different dimensions. */
public class ConversionException extends IllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	public ConversionException(final String message)
	{
		super(message);
	}
}
