package merlin.data.value;

import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PlotData;

/**
 * 1-D function made out of a sequence of intervals, each described piecewise by a different
 * mathematical function.
 *
 */
public class PiecewiseFunction1d implements Serializable, IFunction1d {

    static final long serialVersionUID = 1L;

    /**
     * The list of entries.
     */
    public final Entry[] entries;

    /**
     * Construct a piecewise function set to the given entries.
     *
     * @param entries the entries
     */
    public PiecewiseFunction1d(Entry... entries) {
        // The array is kept as given, not copied, so later writes to the caller's array change
        // this function.
        this.entries = entries;
    }

    /**
     * Creates a new piecewise function from the given unit doubles. The first element of the array is the independent unit, the second value is the dependent. Alternating
     *
     * @param xys alternating pairs
     */
    public static PiecewiseFunction1d newFunction(Unit x, Unit y, double... xys) {
        // Values come in x,y pairs. With assertions off, an odd length fails with an index
        // exception while reading the last pair.
        assert xys.length % 2 == 0;
        final Entry[] entries = new Entry[xys.length / 2];
        int i = 0;
        while (i < xys.length) {
            // The entry index is taken before the two increments, so {0, 1, 60, 2} gives entries
            // (0, 1) and (60, 2).
            final int entryIndex = i / 2;
            double unitVal = xys[i++];
            double unitVal2 = xys[i++];
            entries[entryIndex] = new Entry(new UnitDouble(unitVal, x), new UnitDouble(unitVal2, y));
        }
        return new PiecewiseFunction1d(entries);
    }
    
    /**
     * Creates a new piecewise function from the given unit doubles. The first element of the array is the independent unit, the second value is the dependent. Alternating
     */
    public static PiecewiseFunction1d newFunction(Unit x, Unit y, List<Double> arr) {
        // Same pairing rule as the array overload; an odd size fails on the list read when
        // assertions are off.
        assert arr.size() % 2 == 0;
        final Entry[] entries = new Entry[arr.size() / 2];
        int i = 0;
        while (i < arr.size()) {
            final int entryIndex = i / 2;
            final double unitVal = arr.get(i++);
            final double unitVal2 = arr.get(i++);
            entries[entryIndex] = new Entry(new UnitDouble(unitVal, x), new UnitDouble(unitVal2, y));
        }
        return new PiecewiseFunction1d(entries);
    }

    /**
     * Creates a new piecewise function from the given unit doubles. The first element of the array is the independent unit, the second value is the dependent. Alternating
     */
    public static PiecewiseFunction1d newFunction(UnitDouble... arr) {
        assert arr.length % 2 == 0;
        final Entry[] entries = new Entry[arr.length / 2];
        int i = 0;
        while (i < arr.length) {
            final int entryIndex = i / 2;
            final UnitDouble unitVal = arr[i++];
            final UnitDouble unitVal2 = arr[i++];
            entries[entryIndex] = new Entry(unitVal, unitVal2);
        }
        return new PiecewiseFunction1d(entries);
    }

    /**
     * Converts the given data from the plot data structure to a piecewise function.
     * Expects the plot data to be a table.
     */
    public static PiecewiseFunction1d newFunction(PlotData plotData) {
        return newFunction(plotData.ux, plotData.uy, plotData.xyValues);
    }

    @Override
    public PiecewiseFunction1d toPiecewise(Function1dProp prop) {
        return this;
    }

    @Override
    public ConstFunction1d toConstant(Function1dProp prop) {
        // Only the first entry's y is kept, and an empty table throws here.
        return new ConstFunction1d(entries[0].y);
    }

    @Override
    public ImpulseFunction1d toImpulse(Function1dProp prop) {
        // Table data is dropped: the result is a zero base value with no pulses, in the SI unit of
        // the property's y type.
        return new ImpulseFunction1d(new UnitDouble(0, SIUS.unit(prop.y.unitType)), Collections.<ImpulseFunction1d.Pulse>emptyList());
    }

    @Override
    public int hashCode() {
        // Mixes a fixed constant with the element-wise array hash, so tables that compare equal
        // hash alike.
        return 0x923498f ^ Arrays.hashCode(entries);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is element-wise and order-sensitive; subclasses can compare equal through
        // instanceof.
        return obj == this || obj instanceof PiecewiseFunction1d && Arrays.equals(((PiecewiseFunction1d) obj).entries, entries);
    }

    /**
     * An entry within a non-parametric function.
     */
    public static class Entry implements Serializable, Comparable<Entry> {

        static final long serialVersionUID = 1L;

        /**
         * X-value of the entry.
         */
        public final UnitDouble x;

        /**
         * Y-value of the entry.
         */
        public final UnitDouble y;

        /**
         * Creates an entry with the specified x and y values.
         *
         * @param x the x-value
         * @param y the y-value
         */
        public Entry(UnitDouble x, UnitDouble y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof Entry && ((Entry) obj).x.equals(x) && ((Entry) obj).y.equals(y);
        }

        @Override
        public int hashCode() {
            return 0x73f213a8 ^ Objects.hash(x, y);
        }

        @Override
        public int compareTo(Entry o) {
            // Orders by x only, so entries with the same x and different y compare as 0 while
            // equals is false.
            return x.compareTo(o.x);
        }

    }

    @Override
    public inferno.data2.value.PiecewiseFunction1d toInfernoFunction(Unit x, Unit y) {
        // Values are converted into the requested units before being passed on as plain doubles.
        double[] xs = new double[entries.length];
        double[] ys = new double[entries.length];
        for (int i = 0; i < entries.length; ++i) {
            xs[i] = entries[i].x.get(x);
            ys[i] = entries[i].y.get(y);
        }
        return new inferno.data2.value.PiecewiseFunction1d(xs, ys, false);
    }

    @Override
    public IOccSourceFlowrate toInfernoOccSourceFlowrate(long simDuration) {
        // Reads x as seconds and y as a per-second rate.
        return new AUCOccSourceFlowrate(toInfernoFunction(SI.SECOND, Unit.ONE.divide(SI.SECOND)));
    }

    @Override
    public String format(UnaryOperator<Unit> fmtU) {
        return Intl.intl("From Table");
    }

}
