/*
 * Time choice that holds a distributed delay value. The simulation form is made by wrapping that
 * same value in a new IEventTime.Delay.
 */
package merlin.data.egress.scripting.attractors;

import static java.lang.String.format;
import static merlin.Intl.intl;

import inferno.data2.ai.IEventTime;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

public class IAttractorTime$Delay implements IAttractorTime {
    private static final long serialVersionUID = 1L;

    public final IDistributedVal<UnitDouble> value;

    public IAttractorTime$Delay(IDistributedVal<UnitDouble> value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // An exact class match is required, so an instance of a subclass never equals a Delay,
        // even when it wraps the same value.
        if (o == null || !o.getClass().equals(getClass()))
            return false;
        IAttractorTime$Delay t = (IAttractorTime$Delay) o;
        return t.value.equals(value);
    }

    @Override
    public int hashCode() {
        // XOR with a fixed constant keeps Delay hashes apart from Time hashes, which use a
        // different constant, when both wrap equal-hashing values.
        return 0x7f89234 ^ value.hashCode();
    }

    @Override
    public String toString() {
        return format(intl("Delay: %s"), value.toString());
    }

    @Override
    public IEventTime toSim() {
        return new IEventTime.Delay(value);
    }
}
