/*
 * Declares how an orientation is set, either as a value or as a point to face, plus a check for
 * whether an orientation is allowed.
 */
package merlin.data;

import javax.vecmath.Point3d;

import thunderheadeng.units.UnitDouble;

/**
 * An object with an orientation in the plan that can be set directly or by facing a point.
 */
public interface IOrientable {

	/**
	 * The orientation is a UnitDouble, so its angle unit travels with the value.
	 */
	void setOrient(UnitDouble orient);

	/** Orients this object so that it faces the given point. */
	void setOrientTarget(Point3d pt);

	/** Returns true if the object may take the given orientation (e.g. it does not overlap other geometry). */
	boolean isValidOrient(UnitDouble orient);
}
