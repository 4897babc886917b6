// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** A unit source that always supplies the same unit. */
public class ConstantUnitSrc implements IUnitSrc, Serializable
{
	private static final long serialVersionUID = 1L;

	private final Unit d_unit;

	public ConstantUnitSrc(final Unit unit)
	{
		d_unit = unit;
	}

	@Override
	public Unit getUnit()
	{
		return d_unit;
	}
}
