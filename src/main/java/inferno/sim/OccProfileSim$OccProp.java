/*
 * Profile property tied to an occupant field. It couples the default value, seed and options from
 * Prop with a setter callback, a getter callback and a display unit. apply passes this property to
 * the setter, so the setter can read the seed. Either callback may be null, in which case apply
 * does nothing or getValue returns null.
 */
package inferno.sim;

import inferno.data2.Occupant;

import java.util.Random;

import org.jscience.physics.units.Unit;

public class OccProfileSim$OccProp<T> extends OccProfileSim$Prop<T>
        implements OccProfileSim$IOccProp<T> {

    static final long serialVersionUID = 1L;

    public final OccProfileSim$ApplyToOcc<T> applyToOcc;
    public final OccProfileSim$GetFromOcc<?> getFromOcc;
    public final Unit displayUnit;

    public OccProfileSim$OccProp(String key, T defVal, Class<? super T> clazz, Unit displayUnit, OccProfileSim$ApplyToOcc<T> apply,
            OccProfileSim$GetFromOcc<?> get,
            OccProfileSim$PropOption... options) {
        // Uses seed 0, so a draw depends on st alone.
        this(key, 0, defVal, clazz, displayUnit, apply, get, options);
    }

    public OccProfileSim$OccProp(String key, long seed, T defVal, Class<? super T> clazz,
            Unit displayUnit, OccProfileSim$ApplyToOcc<T> apply, OccProfileSim$GetFromOcc<?> get,
            OccProfileSim$PropOption... options) {
        // The unchecked cast lets a raw class such as ICurve.class or IUrn.class stand for a
        // parameterized value type.
        super(key, seed, defVal, (Class<T>) clazz, options);
        this.displayUnit = displayUnit;
        this.applyToOcc = apply;
        this.getFromOcc = get;
    }

    @Override
    public String getName() {
        return key.toString();
    }

    @Override
    public boolean canApply() {
        return applyToOcc != null;
    }

    @Override
    public void apply(Occupant o, Random r, long st, T val, KB kb) {
        if (applyToOcc != null) {
            applyToOcc.apply(r, this, val, o, st, kb);
        }
    }

    @Override
    public Object getValue(KB kb, Occupant o) {
        return getFromOcc != null ? getFromOcc.get(kb, o) : null;
    }

    @Override
    public Unit getDisplayUnit() {
        return displayUnit;
    }
}
