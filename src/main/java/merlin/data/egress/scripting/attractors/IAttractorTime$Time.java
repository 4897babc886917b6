/*
 * Time choice that wraps a wait-until source. Unlike Delay, it hands the simulation conversion to
 * that source.
 */
package merlin.data.egress.scripting.attractors;

import static java.lang.String.format;
import static merlin.Intl.intl;

import inferno.data2.ai.IEventTime;

import merlin.data.egress.scripting.IWaitUntilSrc;

public class IAttractorTime$Time implements IAttractorTime {
    private static final long serialVersionUID = 1L;

    public final IWaitUntilSrc value;

    public IAttractorTime$Time(IWaitUntilSrc value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // An exact class match is required, so subclasses never compare equal. Equality then rests
        // entirely on the wrapped source.
        if (o == null || !o.getClass().equals(getClass()))
            return false;
        IAttractorTime$Time t = (IAttractorTime$Time) o;
        return t.value.equals(value);
    }

    @Override
    public int hashCode() {
        // The constant differs from Delay's, so the two kinds rarely collide when their wrapped
        // values hash alike.
        return 0xaf7893 ^ value.hashCode();
    }

    @Override
    public String toString() {
        return format(intl("Time: %s"), value.toString());
    }

    @Override
    public IEventTime toSim() {
        return value.toSim();
    }
}
