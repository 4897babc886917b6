// Replacement for the JScience 3 units API (org.jscience.physics.units), written from this project's calls.
package org.jscience.physics.units;

import java.io.Serializable;

/** Converts values from one unit to a compatible one: a multiplication by a fixed factor. */
public class Converter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final double d_factor;

	Converter(final double factor)
	{
		d_factor = factor;
	}

	public double convert(final double x)
	{
		// This stub converts only by a fixed factor, whereas JScience's Converter is abstract and
		// also has offset and logarithmic kinds.
		return x * d_factor;
	}
}
