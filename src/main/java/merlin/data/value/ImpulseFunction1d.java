/*
 * A function built from rectangular pulses, each with a start x, a duration and a height y, with
 * defaultValue everywhere between them. toPiecewise turns the pulses into vertices. It places a
 * pair of vertices around each rising and falling edge, spread by a small offset taken from the
 * narrowest pulse or gap. toInfernoFunction copies the pulses as plain numbers in the requested
 * units. toImpulseFunction builds pulses from a run of event times: it merges repeated times and
 * gives each pulse an area equal to its repeat count.
 */
package merlin.data.value;

import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ImpulseFunction1d implements Serializable, IFunction1d
{
    private static final long serialVersionUID = 1L;

    // At all x values between entries, the height is equal to the default value.

    public final UnitDouble defaultValue;
    /**
     * Pulses are read in list order. The piecewise conversion expects each one to start at or
     * after the previous one's end, and an infinite pulse only as the last one.
     */
    public final List<Pulse> entries;

    public ImpulseFunction1d(UnitDouble defaultValue,
        List<Pulse> entries)
    {
        this.defaultValue = defaultValue;
        this.entries = entries;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (obj == null || !obj.getClass().equals(getClass()))
            return false;

        ImpulseFunction1d other = (ImpulseFunction1d)obj;
        return defaultValue.equals(other.defaultValue)
            && entries.equals(other.entries);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(defaultValue, entries);
    }

    /** Converts a list of impulses to a Piecewise Function.
     *
     * One piecewise vertex is provided immediately before an impulse starts,
     * and then another is provided immediately after it ends.
     */
    public static <T> PiecewiseFunction1d impulseToPiecewiseFunction(Function1dProp type,
        List<T> entries, UnitDouble defaultHeight,
        Function<T, UnitDouble> start, Function<T, UnitDouble> duration, Function<T, UnitDouble> height)
    {
        Unit xUnit = SIUS.unit(type.x.unitType);

        // The smallest positive gap from one pulse's end to the next pulse's start; pulses that
        // touch do not count.
        UnitDouble shortestDistance = new UnitDouble(Double.POSITIVE_INFINITY, xUnit);
        UnitDouble shortestDuration = new UnitDouble(Double.POSITIVE_INFINITY, xUnit);
        for (int i=0; i<entries.size(); i++)
        {
            T entry = entries.get(i);
            // The shortest pulse is also considered, so the offset is never wide enough to let a
            // pulse's own edges cross.
            shortestDuration = UnitDouble.min(shortestDuration, duration.apply(entry));

            if (i < entries.size()-1)
            {
                T nextEntry = entries.get(i+1);
                UnitDouble endTime = start.apply(entry).add(duration.apply(entry));
                UnitDouble startTime = start.apply(nextEntry);
                // Ends and starts within 1e-9 are treated as touching and skipped, so they don't
                // shrink the offset to zero.
                if (!endTime.eq(startTime, 1e-9))
                {
                    shortestDistance = UnitDouble.min(shortestDistance,
                        startTime.sub(endTime));
                }
            }
        }

        UnitDouble shortestGap = UnitDouble.min(shortestDistance, shortestDuration);
        // The offset is the smaller of 10% of the narrowest gap and 0.1 x unit, then halved: a 0.4
        // s gap gives 0.04 then 0.02, while a 5 s gap gives 0.1 then 0.05. Vertices placed on
        // either side of a gap therefore never meet or reorder.
        UnitDouble offset = UnitDouble.min(shortestGap.scale(0.1), new UnitDouble(0.1, xUnit));
        offset = offset.scale(0.5);

        UnitDouble zero = new UnitDouble(0, SIUS.unit(type.x.unitType));

        // Capacity for up to two vertices at each pulse's rising edge and two at its falling edge.
        List<PiecewiseFunction1d.Entry> piecewiseEntries = new ArrayList<>(entries.size() * 4);
        BiConsumer<UnitDouble, UnitDouble> addEntry = (x, y) -> piecewiseEntries.add(new PiecewiseFunction1d.Entry(x, y));

        // The height just before the current pulse: the default after a gap, or the previous
        // pulse's height when the two pulses touch.
        UnitDouble currentHeight = defaultHeight;
        for (int i=0; i < entries.size(); i++)
        {
            T entry = entries.get(i);

            // A rising edge only gets vertices when the height actually changes; a touching pulse
            // of equal height adds none.
            if (!currentHeight.eq(height.apply(entry), 1e-9))
            {
                // Clamped at 0 so that no vertex has a negative x.
                UnitDouble beforeOff = UnitDouble.max(zero, start.apply(entry).sub(offset));
                // When the first pulse starts at 0, or within the offset of 0, both edge vertices
                // are skipped; the function then begins at the pulse's height, set by its
                // falling-edge vertex.
                if (i > 0 || !beforeOff.equals(zero)) // Don't allow the initial Piecewise entry's x value to be negative
                {
                    addEntry.accept(beforeOff, currentHeight);
                    addEntry.accept(start.apply(entry).add(offset), height.apply(entry));
                }
            }

            UnitDouble endTime = start.apply(entry).add(duration.apply(entry));
            if (!endTime.isInfinite())
            {
                // A falling edge back to the default is written unless the next pulse starts at
                // this end within 1e-9; in that case the height carries straight into the next
                // pulse.
                if (i == entries.size()-1
                  || !start.apply(entries.get(i+1)).eq(endTime, 1e-9))
                {
                    addEntry.accept(endTime.sub(offset), height.apply(entry));
                    addEntry.accept(endTime.add(offset), defaultHeight);
                    currentHeight = defaultHeight;
                }
                else
                    currentHeight = height.apply(entry);
            }
            else
            {
                // An endless pulse gets a single vertex at its start (clamped at 0). If this is
                // the only vertex so far, a second one 1 unit later keeps the line flat; a pulse
                // from 0 at height 5 gives (0, 5) and (1, 5).
                UnitDouble x = UnitDouble.max(zero, start.apply(entry).sub(offset));
                addEntry.accept(x, height.apply(entry));
                if (piecewiseEntries.size() == 1)
                    addEntry.accept(x.add(new UnitDouble(1, x.getUnit())), height.apply(entry));
                // An endless pulse has to be the last one, so the loop stops here.
                assert(i == entries.size()-1);
                break;
            }
        }

        // Vertices must rise strictly in x by more than 1e-9; the offset choice above is what
        // guarantees this.
        assert(IntStream.range(1, piecewiseEntries.size()).allMatch(i ->
            piecewiseEntries.get(i).x.gt(piecewiseEntries.get(i-1).x, 1e-9)));

        return new PiecewiseFunction1d(theUtil.toArray(piecewiseEntries));
    }

    @Override
    public PiecewiseFunction1d toPiecewise(Function1dProp type)
    {
        return impulseToPiecewiseFunction(type, entries, defaultValue,
            (entry -> entry.x), (entry -> entry.duration), (entry -> entry.y));
    }

    @Override
    public ConstFunction1d toConstant(Function1dProp prop)
    {
        // Takes the first pulse's height only when its raw start value is exactly 0; pulses
        // starting at 5 give the default value instead.
        if (entries.isEmpty())
            return new ConstFunction1d(defaultValue);
        else if (entries.get(0).x.getRawValue() == 0)
            return new ConstFunction1d(entries.get(0).y);
        else
            return new ConstFunction1d(defaultValue);
    }

    @Override
    public ImpulseFunction1d toImpulse(Function1dProp type)
    {
        return this;
    }

    @Override
    public inferno.data2.value.IFunction1d toInfernoFunction(Unit xUnit, Unit yUnit)
    {
        List<inferno.data2.value.ImpulseFunction1d.Pulse> pulses = new ArrayList<>(entries.size());

        double defVal = defaultValue.get(yUnit);
        for (Pulse entry : entries)
        {
            // Start and duration are converted to xUnit and height to yUnit, keeping the list's
            // order.
            pulses.add(new inferno.data2.value.ImpulseFunction1d.Pulse(
                entry.x.get(xUnit), entry.duration.get(xUnit), entry.y.get(yUnit)));
        }
        return new inferno.data2.value.ImpulseFunction1d(defVal, pulses);
    }

    @Override
    public IOccSourceFlowrate toInfernoOccSourceFlowrate(long randomSeed)
    {
        // As for the constant function: x in seconds and y per second, so the heights are read as
        // rates.
        return new AUCOccSourceFlowrate(toInfernoFunction(SI.SECOND, Unit.ONE.divide(SI.SECOND)));
    }

    /**
     * Turns a list of event times into pulses. Runs of consecutive times equal within 1e-9 merge
     * into one pulse that counts its repeats. For [1 s, 1 s, 2 s] this gives counts 2 and 1 and a
     * shortest interarrival time of 1 s. The duration is then min(0.1 s, 0.01 s) = 0.01 s, so the
     * heights are 200 and 100 per second, with areas 2 and 1.
     */
    public static ImpulseFunction1d toImpulseFunction(int xUnitType, List<UnitDouble> vals)
    {
        BiPredicate<UnitDouble, UnitDouble> epsilonEq = (v1, v2) -> v1.epsilonEquals(v2, 1e-9);

        List<Pair<UnitDouble, Integer>> pulses = new ArrayList<>();
        // Stays infinite when there are no two distinct times; the duration then falls back to
        // 0.01 s.
        UnitDouble shortestInterarrivalTime = new UnitDouble(Double.POSITIVE_INFINITY, SI.SECOND);
        int ix = 0;
        while (ix < vals.size())
        {
            UnitDouble start = vals.get(ix);
            ix ++;
            int count = 1;
            // Group consecutive equal values into one pulse
            while (ix < vals.size())
            {
                UnitDouble next = vals.get(ix);
                if (!epsilonEq.test(start, next))
                {
                    // Measured from the first time in the current run to the next distinct time.
                    shortestInterarrivalTime = UnitDouble.min(shortestInterarrivalTime, next.sub(start));
                    break;
                }
                count ++;
                ix ++;
            }
            pulses.add(new Pair<>(start, count));
        }

        UnitDouble duration = UnitDouble.min(shortestInterarrivalTime.scale(0.1), new UnitDouble(0.01, SI.SECOND));
        List<Pulse> entries = new ArrayList<>(pulses.size());
        for (Pair<UnitDouble, Integer> pulse : pulses)
        {
            // Height is the count divided by the duration, so each pulse's area equals the number
            // of events it stands for.
            UnitDouble height = new UnitDouble(pulse.v2, Unit.ONE).divide(duration);
            entries.add(new Pulse(pulse.v1, duration, height));
        }

        // The default height is zero, in the unit given by xUnitType.
        return new ImpulseFunction1d(new UnitDouble(0, SIUS.unit(xUnitType)), entries);
    }

    @Override
    public String format(UnaryOperator<Unit> unitFormatter)
    {
        // Shows a fixed localized label rather than the pulse values.
        return Intl.intl("From Table");
    }

    public static class Pulse implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final UnitDouble x;
        public final UnitDouble duration;
        public final UnitDouble y;

        public Pulse(UnitDouble x, UnitDouble duration, UnitDouble y)
        {
            this.x = x;
            this.duration = duration;
            this.y = y;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;

            if (obj == null || !obj.getClass().equals(getClass()))
                return false;

            Pulse other = (Pulse)obj;
            return Objects.equals(this.x, other.x)
                && Objects.equals(this.duration, other.duration)
                && Objects.equals(this.y, other.y);
        }

        @Override
        public int hashCode()
        {
            return 0xaf793 ^ Objects.hash(x, duration, y);
        }

        @Override
        public String toString()
        {
            // Shows start -> end: height, with the end computed as start plus duration.
            return String.format("%s -> %s: %s", x,  x.add(duration), y);
        }
    }
}
