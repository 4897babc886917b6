/*
 * Occupant property that also records the value standing for an explicit null, plus a shared
 * NULL_KEY string. Otherwise it is built like a seeded OccProp. OccProfileSim uses it for the
 * minimum squeeze factor, with 1.0 as the null value.
 */
package inferno.sim;

import org.jscience.physics.units.Unit;

public class OccProfileSim$NullableProp<T> extends OccProfileSim$OccProp<T> {

    public static final long serialVersionUID = 1L;

    public static final String NULL_KEY = "null";

    public final T nullValue;

    public OccProfileSim$NullableProp(String key, long seed, T defVal, Class<T> clazz, Unit displayUnit, OccProfileSim$ApplyToOcc<T> apply,
            OccProfileSim$GetFromOcc<?> get, T nullValue, OccProfileSim$PropOption... options) {
        super(key, seed, defVal, clazz, displayUnit, apply, get, options);
        this.nullValue = nullValue;
    }
}
