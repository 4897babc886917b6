/*
 * Turns an occupant radius and a spacing value into a comfort distance.
 */
package inferno.sim;

import thunderheadeng.units.UnitDouble;

interface OccProfileSim$ComfortDistFunc {

    public UnitDouble get(UnitDouble occRadius, UnitDouble spacingVal);
}
