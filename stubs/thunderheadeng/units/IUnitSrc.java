// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/** Supplies the unit in which values are shown at the moment (it may change with the unit system). */
public interface IUnitSrc
{
	Unit getUnit();
}
