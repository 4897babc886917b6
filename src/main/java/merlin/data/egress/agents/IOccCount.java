package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.function.Supplier;

import thunderheadeng.units.UnitDouble;

/**
 * A number of occupants, either fixed or derived from an area.
 */
public interface IOccCount extends Serializable
{
    /**
     * Returns the number of occupants for the area that the supplier gives; the area is only asked
     * for by counts that depend on it.
     */
    public long getNumOccs(Supplier<UnitDouble> area);
}
