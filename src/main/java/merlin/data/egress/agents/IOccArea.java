/*
 * Occupant count derived from an area allotted to each occupant.
 */
package merlin.data.egress.agents;

import java.util.function.Supplier;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public interface IOccArea extends IOccCount
{
    static final long serialVersionUID = 1L;

    public abstract String getName();
    
    public abstract UnitDouble getArea();
    
    public default long getNumOccs(Supplier<UnitDouble> ud)
    {
        // The supplied total area is divided by the area per occupant and rounded to the nearest
        // whole number. For example, 100 m² / 2.5 m² gives 40.
        return Math.round(ud.get().divide(getArea()).getValue(Unit.ONE));
    }
}
