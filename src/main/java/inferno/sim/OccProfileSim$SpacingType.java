/*
 * Offers three ways to read a sampled spacing value as a comfort distance: use it directly, or
 * convert it from a queue density or from an area per occupant through
 * OccProfileSim.getComfortDistanceFromDensity.
 */
package inferno.sim;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public enum OccProfileSim$SpacingType {
    COMFORT_DIST("Comfort Distance",
            (occRadius, comfortDist) -> comfortDist),
    DENSITY("From Queue Density",
            (occRadius, comfortDens) -> new UnitDouble(OccProfileSim.getComfortDistanceFromDensity(
                    comfortDens.getValue(Unit.ONE.divide(SI.METER.pow(2))),
                    occRadius.getValue(SI.METER)), SI.METER)),
    /**
     * The area is inverted to a density first: 1 m² per person gives density 1, which with a
     * 0.2279 m radius yields about 0.619 m.
     */
    AREA("From Queue Area",
            (occRadius, comfortArea) -> new UnitDouble(OccProfileSim.getComfortDistanceFromDensity(
                    1.0 / comfortArea.getValue(SI.METER.pow(2)),
                    occRadius.getValue(SI.METER)), SI.METER));

    public final String desc;
    public final OccProfileSim$ComfortDistFunc comfortDist;

    private OccProfileSim$SpacingType(String desc, OccProfileSim$ComfortDistFunc func) {
        this.desc = desc;
        this.comfortDist = func;
    }
}
