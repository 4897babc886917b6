/*
 * Holds a schedule of insertion intervals, each with a start, a duration and a constant rate,
 * together with a distribution scheme, and converts them to other function forms and to simulation
 * flowrate sources. Intervals with a raw rate of zero are dropped by getNonZeroIntervals before
 * any pulse or piecewise conversion. The distribution picks the occupant source: uniform wraps the
 * impulse function in an area-under-curve flowrate, Poisson uses a distributed source on an
 * optimized impulse function, and random uses a randomized source. Only uniform yields a single
 * inferno function, and sources are built with times in seconds and rates per second.
 */
package merlin.data.value;

import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.DistributedOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.RandomizedOccSourceFlowrate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 * A randomized impulse function. Represents a function that stores:
 * #l
 * * A distribution scheme
 * * A list of intervals. Each interval:
 * ** Has a constant flowrate
 * ** Has a starting x-value
 * ** Has a duration.
 * #l
 *
 */
public class RandomizedImpulseFunction1d implements Serializable, IFunction1d {

    private static final long serialVersionUID = 1L;

    /**
     * Scheme used to distribute random times within each interval.
     */
    public final Distribution dist;

    /**
     * Intervals that the function represents.
     */
    public final List<Interval> intervals;

    /**
     * Creates a new randomized impulse function with the given distribution scheme and intervals.
     *
     * @param dist the distribution scheme
     * @param intervals the function intervals
     */
    public RandomizedImpulseFunction1d(Distribution dist, List<Interval> intervals) {
        // Both references are kept as passed, so later changes the caller makes to the list show
        // up in equals, hashCode and every conversion.
        this.dist = dist;
        this.intervals = intervals;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || !obj.getClass().equals(getClass())) {
            // Comparing the exact class rather than using instanceof means a subclass instance
            // never equals this one.
            return false;
        } else {
            RandomizedImpulseFunction1d f2 = (RandomizedImpulseFunction1d) obj;
            // List equality is order-sensitive, so the same intervals in a different order compare
            // unequal.
            return dist.equals(f2.dist) && intervals.equals(f2.intervals);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, which keeps equal objects on equal hash
        // codes.
        return 0xaf98328 ^ Objects.hash(dist, intervals);
    }

    @Override
    public PiecewiseFunction1d toPiecewise(Function1dProp prop) {
        // The filtered intervals are copied into a new list, and the base value is zero in the SI
        // unit of the property's y type. The three accessors tell the helper which interval fields
        // hold the start, the duration and the rate.
        return ImpulseFunction1d.impulseToPiecewiseFunction(prop, new ArrayList<>(getNonZeroIntervals()), new UnitDouble(0, SIUS.unit(prop.y.unitType)),
                inter -> inter.x, inter -> inter.duration, inter -> inter.rate);
    }

    @Override
    public ConstFunction1d toConstant(Function1dProp prop) {
        // Uses the first interval in list order, not the earliest start. Intervals [start 0 s,
        // rate 2/s] give a constant 2/s, while a first start of 10 s gives zero.
        if (intervals.isEmpty()) {
            return new ConstFunction1d(new UnitDouble(0, SIUS.unit(prop.y.unitType)));
        } else if (intervals.get(0).x.getRawValue() == 0) {
            return new ConstFunction1d(intervals.get(0).rate);
        } else {
            return new ConstFunction1d(new UnitDouble(0, SIUS.unit(prop.y.unitType)));
        }
    }

    @Override
    public ImpulseFunction1d toImpulse(Function1dProp prop) {
        // Each non-zero interval maps one-to-one to a Pulse on a zero base, in list order.
        Collection<Interval> nonZeroIntervals = getNonZeroIntervals();
        List<ImpulseFunction1d.Pulse> pulses = new ArrayList<>(nonZeroIntervals.size());
        for (Interval i : nonZeroIntervals) {
            pulses.add(new ImpulseFunction1d.Pulse(i.x, i.duration, i.rate));
        }
        return new ImpulseFunction1d(new UnitDouble(0, SIUS.unit(prop.y.unitType)), pulses);
    }

    /**
     * Returns all intervals in this function which have a non-zero rate.
     */
    public Collection<Interval> getNonZeroIntervals() {
        // Tests the raw stored number, so a rate that rounds to zero only after unit conversion is
        // still kept.
        return theUtil.filter(intervals, inter -> inter.rate.getRawValue() != 0);
    }

    @Override
    public RandomizedImpulseFunction1d toRandomizedImpulse(Function1dProp prop) {
        return this;
    }
    
    private List<inferno.data2.value.ImpulseFunction1d.Pulse> toPulses(Unit t, Unit r) {
        // Start and duration are converted to unit t and the rate to unit r. With t in seconds, a
        // start of 1 min and a duration of 2 min become 60 and 120.
        List<inferno.data2.value.ImpulseFunction1d.Pulse> pulses = new ArrayList<>(intervals.size());
        for (Interval interval : getNonZeroIntervals()) {
            pulses.add(new inferno.data2.value.ImpulseFunction1d.Pulse(interval.x.get(t), interval.duration.get(t), interval.rate.get(r)));
        }
        return pulses;
    }

    @Override
    public inferno.data2.value.IFunction1d toInfernoFunction(Unit t, Unit r) {
        // Poisson and random return null, so callers must expect null whenever the scheme is not
        // uniform.
        switch (dist) {
            case POISSON :
                return null; // no single function for a randomized distribution
            case RANDOM : 
                return null;
            case UNIFORM :
                // The base value of the uniform function is zero, and its pulses come only from
                // intervals with a non-zero rate.
                return new inferno.data2.value.ImpulseFunction1d(0, toPulses(t, r));
        }
        // All three constants return above, so this line runs only for a constant with no case. A
        // null dist makes the switch itself throw NullPointerException.
        assert false;
        throw new IllegalStateException();
    }

    @Override
    public IOccSourceFlowrate toInfernoOccSourceFlowrate(long simDuration) {

        // The supplier defers building the impulse function to the cases that need it, always in
        // seconds and per-second units.
        final Supplier<inferno.data2.value.ImpulseFunction1d> f = () -> new inferno.data2.value.ImpulseFunction1d(0, toPulses(SI.SECOND, Unit.ONE.divide(SI.SECOND)));
        switch (dist) {
            case POISSON:
                // Poisson is given the optimized function and the simulation length.
                return new DistributedOccSourceFlowrate(f.get().optimize(), simDuration, DistributedOccSourceFlowrate.Distribution.POISSON);
            case RANDOM:
                return new RandomizedOccSourceFlowrate(f.get(), simDuration);
            case UNIFORM:
                // Uniform reuses toInfernoFunction, whose uniform branch never returns null.
                return new AUCOccSourceFlowrate(toInfernoFunction(SI.SECOND, Unit.ONE.divide(SI.SECOND)));
        }
        assert false;
        throw new IllegalStateException();
    }

    @Override
    public String format(UnaryOperator<Unit> fmtU) {
        // The label names only the kind of function and says nothing about its intervals.
        return Intl.intl("Scheduled");
    }

    /**
     * Distribution scheme
     */
    public enum Distribution {

        /**
         * A uniform distribution.
         */
        UNIFORM(Intl.intl("Uniform"), Intl.intl("Occupants are distributed at uniformly-timed intervals during each insertion interval.\n"
                + "The total number of occupants is guaranteed as long as the flowrate is enforced and\n"
                + "a valid location can be found on the occupant source."), true),

        /**
         * The Poisson distribution.
         */
        POISSON(Intl.intl("Poisson"), Intl.intl("Occupants are inserted at random times during each insertion interval using a Poisson distribution.\n"
                + "The total number of occupants is not guaranteed."), false),

        /**
         * The random distribution.
         */
        RANDOM(Intl.intl("Random"), Intl.intl("Occupants are inserted at random times during each insertion interval.\n"
                + "Longer intervals produce more randomness, but the total number of occupants\n"
                + "is guaranteed as long as the flowrate is enforced and a valid location\n"
                + "can be found on the occupant source."), true);

        /**
         * Name of the distribution type.
         */
        public final String name;

        /**
         * Description of the occupant flowrate function.
         */
        public final String occFlowrateDesc;

        /**
         * Does this distribution guarantee an exact number of occupants?
         */
        public final boolean exact;

        /**
         * exact is true for uniform and random and false for Poisson, matching their descriptions
         * of whether the total count is guaranteed.
         */
        private Distribution(String name, String occFlowrateDesc, boolean exact) {
            this.name = name;
            this.occFlowrateDesc = occFlowrateDesc;
            this.exact = exact;
        }
    }

    /**
     * One insertion interval, which runs from x to x plus duration at a constant rate.
     */
    public static class Interval implements Serializable {

        private static final long serialVersionUID = 1L;

        public final UnitDouble x;
        public final UnitDouble duration;
        public final UnitDouble rate;

        public Interval(UnitDouble x, UnitDouble duration, UnitDouble rate) {
            this.x = x;
            this.duration = duration;
            this.rate = rate;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (obj == null || !obj.getClass().equals(getClass())) {
                return false;
            } else {
                Interval i2 = (Interval) obj;
                // Objects.equals lets fields that are null compare equal to each other instead of
                // throwing.
                return Objects.equals(x, i2.x) && Objects.equals(duration, i2.duration) && Objects.equals(rate, i2.rate);
            }
        }

        @Override
        public int hashCode() {
            return 0xaf793 ^ Objects.hash(x, duration, rate);
        }

        @Override
        public String toString() {
            // The end shown is computed as x plus duration, so the text reads start, end, then
            // rate.
            return String.format("%s -> %s: %s", x, x.add(duration), rate);
        }
    }

}
