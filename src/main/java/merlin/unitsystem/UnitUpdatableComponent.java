package merlin.unitsystem;

import org.jscience.physics.units.Unit;

/**
 * A component that shows values in a unit and is told when the unit to show changes.
 */
public interface UnitUpdatableComponent
{
	/** Shows the values in the given unit from now on. */
	void update(Unit<?> unit);
	
	/** The unit the values are shown in. */
	Unit<?> getDisplayUnit();
}
