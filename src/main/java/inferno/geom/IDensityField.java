package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point2d;

/**
 * Occupant density (persons per unit area) over the floor of a node.
 */
public interface IDensityField extends Serializable
{
	/** Density at the given horizontal position */
	double getDensity(Point2d pos);
}
