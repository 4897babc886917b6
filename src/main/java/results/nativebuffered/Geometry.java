/*
 * Holds the unit constant for native geometry; the private constructor prevents instances.
 */
package results.nativebuffered;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * Units of the geometry exchanged with the native viewer.
 */
public final class Geometry {
	/** The length unit coordinates and lengths are given in. */
	public static final Unit LU = SI.METER;
	
	private Geometry() { }
}
