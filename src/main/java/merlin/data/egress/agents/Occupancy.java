/*
 * Computes occupancy figures from a component's current occupant list and area. Nothing is cached,
 * so each call reflects the component as it is now.
 */
package merlin.data.egress.agents;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.units.UnitDouble;

/**
 * The occupants of an occupiable component together with its area.
 */
public class Occupancy
{
    private final IEgressOccupiable d_comp;

    public Occupancy(IEgressOccupiable comp)
    {
        d_comp = comp;
    }

    public int getNumOccs()
    {
        return d_comp.getOccupants().size();
    }

    /**
     * Area per occupant of the component; infinite when it has no occupants.
     */
    public UnitDouble getAreaPerOcc()
    {
        // Example: an area of 40 with 8 occupants gives 5 per occupant; with no occupants the
        // division is skipped and the result is positive infinity.
        final int num = getNumOccs();
        final double area = d_comp.getArea().getValue(Geometry.AREA_UNIT);
        return new UnitDouble(num == 0 ? Double.POSITIVE_INFINITY : area / num, Geometry.AREA_UNIT);
    }

    /**
     * Returns the occupant area type of the component: the predefined type with the same area per
     * occupant, the default (empty) type when there are no occupants, otherwise a custom type.
     */
    public IOccArea getOccDensity(OccAreaMgr mgr)
    {
        // Empty components are answered before the area per occupant is computed, so mgr.get never
        // receives the infinite value.
        if (getNumOccs() == 0)
        {
            return mgr.getDefault();
        }
        return mgr.get(getAreaPerOcc());
    }
}
