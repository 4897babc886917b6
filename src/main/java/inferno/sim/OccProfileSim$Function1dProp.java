/*
 * Occupant property whose value is an IFunction1d. Besides a setter and a getter for the occupant
 * field, it carries display text, named predefined functions and a four-slot bounds array.
 * Applying ignores the random source, seed and knowledge base and hands the value straight to the
 * setter. It extends the library Prop directly, so it has no seed, and its options are fixed to
 * SKIP_PARAM.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.data2.value.IFunction1d;

import java.util.EnumSet;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public class OccProfileSim$Function1dProp extends IPropertySet.Prop<IFunction1d> implements OccProfileSim$IOccProp<IFunction1d> {

    public final String desc;

    public final String longDesc;

    /**
     * Named functions offered alongside the default; newSlopeProp and newFundamentalProp in
     * OccProfileSim each add one labelled SFPE.
     */
    public Pair<String, IFunction1d>[] predef;

    public UnitDouble[] bounds;

    public final BiConsumer<Occupant, IFunction1d> applyToOcc;
    public final Function<Occupant, IFunction1d> getFromOcc;

    @SafeVarargs
    public OccProfileSim$Function1dProp(
            Object key, IFunction1d defVal,
            BiConsumer<Occupant, IFunction1d> apply,
            Function<Occupant, IFunction1d> get,
            String desc,
            String longDesc,
            Pair<String, IFunction1d> ... predef) {
        // This form leaves all four bounds null.
        this(key, defVal, apply, get, desc, longDesc,
                new UnitDouble[]{null, null, null, null}, predef);
    }

    @SafeVarargs
    public OccProfileSim$Function1dProp(
            Object key, IFunction1d defVal,
            BiConsumer<Occupant, IFunction1d> apply,
            Function<Occupant, IFunction1d> get,
            String desc,
            String longDesc,
            UnitDouble[] bounds,
            Pair<String, IFunction1d> ... predef) {
        super(key, defVal);
        this.desc = desc;
        this.longDesc = longDesc;
        this.predef = predef;
        this.bounds = bounds;
        this.applyToOcc = apply;
        this.getFromOcc = get;
    }

    @Override
    public EnumSet<OccProfileSim$PropOption> getOptions() {
        // Returns a fresh set on each call, holding only SKIP_PARAM.
        return EnumSet.of(OccProfileSim$PropOption.SKIP_PARAM);
    }

    @Override
    public Unit getDisplayUnit() {
        return null;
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
    public Class<IFunction1d> getType() {
        return IFunction1d.class;
    }

    @Override
    public void apply(Occupant o, Random r, long st, IFunction1d val, KB kb) {
        // Without a setter, applying does nothing; without a getter, getValue returns null.
        if (applyToOcc != null) {
            applyToOcc.accept(o, val);
        }
    }

    @Override
    public Object getValue(KB kb, Occupant o) {
        if (getFromOcc != null) {
            return getFromOcc.apply(o);
        } else {
            return null;
        }
    }
}
