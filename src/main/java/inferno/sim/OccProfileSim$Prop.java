/*
 * Base profile property: a key and default from the library Prop, plus a random seed, option flags
 * and the value's Class. The seed is combined with a caller's seed when distributed values are
 * sampled. The Class backs the isInstance, cast and isAssignableTo checks.
 */
package inferno.sim;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

public class OccProfileSim$Prop<T> extends IPropertySet.Prop<T>
        implements Serializable {

    static final long serialVersionUID = 1L;

    public final long seed;
    public final EnumSet<OccProfileSim$PropOption> options;
    private Class<T> clazz;

    public OccProfileSim$Prop(String key, T defVal, Class<T> clazz, OccProfileSim$PropOption... options) {
        this(key, 0, defVal, clazz, options);
    }

    public OccProfileSim$Prop(String key, long seed, T defVal, Class<T> clazz, OccProfileSim$PropOption... options) {
        super(key, defVal);
        this.seed = seed;
        this.clazz = clazz;
        this.options = theUtil.toSet(OccProfileSim$PropOption.class, options);
    }

    public EnumSet<OccProfileSim$PropOption> getOptions() {
        return options;
    }

    /**
     * Decided by the default value, so a prop whose default is a distribution counts as
     * distributed.
     */
    public boolean isDistributed() {
        return defVal instanceof IDistributedVal;
    }

    /**
     * Wraps one value in the same kind of distribution as the default: a one-item Urn for urn
     * props, or a ConstantCurve for curve props (val must then be a UnitDouble). Any other default
     * gives null.
     */
    public <T2> IDistributedVal<T2> newDistConstant(T2 val) {
        if (defVal instanceof IUrn<?>) {
            return new Urn<>(Collections.singleton(val));
        } else if (defVal instanceof ICurve) {
            assert (defVal instanceof ICurve
                    && val instanceof UnitDouble);
            return (IDistributedVal) new ConstantCurve((UnitDouble) val);
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return "[OccProfile.Prop:" + key + "]";
    }

    public Class<T> getType() {
        return clazz;
    }

    /**
     * True when the prop's class is a subtype of c; false when no class was given.
     */
    public boolean isAssignableTo(Class<?> c) {
        return clazz != null && c.isAssignableFrom(clazz);
    }

    public boolean isInstance(Object o) {
        return o == null || clazz.isInstance(o);
    }

    public T cast(Object o) {
        return clazz.cast(o);
    }
}
