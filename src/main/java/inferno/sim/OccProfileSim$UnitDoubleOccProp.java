/*
 * OccProp for UnitDouble values that keeps a default unit and also passes it on as the display
 * unit.
 */
package inferno.sim;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class OccProfileSim$UnitDoubleOccProp extends OccProfileSim$OccProp<UnitDouble> {

    public static final long serialVersionUID = 1L;

    public final Unit defaultUnit;

    public OccProfileSim$UnitDoubleOccProp(String key, long seed, UnitDouble defaultVal,
            Class<UnitDouble> clazz,
            OccProfileSim$ApplyToOcc<UnitDouble> apply, OccProfileSim$GetFromOcc<UnitDouble> get,
            Unit defaultUnit, OccProfileSim$PropOption... options) {
        super(key, seed, defaultVal, clazz, defaultUnit, apply, get, options);
        this.defaultUnit = defaultUnit;
    }
}
