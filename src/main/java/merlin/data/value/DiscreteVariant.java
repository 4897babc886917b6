/*
 * A time-series variant made of an initial value and an array of timed entries, each pairing a
 * time t with a value. getDiscreteValues can prepend the initial value as an entry at 0 s.
 * isAlways is true only when the initial value and every entry match the given value. equals and
 * hashCode cover the initial value and the entries together, and cyclicEquals runs the same checks
 * through a shared equivClasses set. Entries sort by time alone.
 */
package merlin.data.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class DiscreteVariant<ValType> implements Serializable, IVariant<ValType>, ICyclicSurrogate
{
    static final long serialVersionUID = 1l;

    public final ValType initVal;
    /**
     * Stored as passed in. The list returned by getDiscreteValues(false) is an Arrays.asList view
     * backed by this array.
     */
    public final Entry<ValType>[] entries;

    /**
     * Protected, so only this package and subclasses construct instances.
     */
    protected DiscreteVariant(ValType initVal, Entry<ValType>[] entries)
    {
        this.initVal = initVal;
        this.entries = entries;
    }

    @Override
    public int hashCode()
    {
        int hash = theUtil.hashCode(initVal);
        for (Entry<?> entry : entries)
        {
            // Summing makes the hash independent of entry order; equal arrays, as equals requires,
            // still give equal hashes.
            hash += entry.hashCode();
        }
        return 0xa3324abe ^ hash;
    }
    @Override
    public boolean equals(Object obj)
    {
        return obj == this || (obj instanceof DiscreteVariant<?>
            && Objects.equals(((DiscreteVariant<?>)obj).initVal, initVal)
            && Arrays.equals(((DiscreteVariant<?>)obj).entries, entries));
    }

    @Override
    public ValType getInitialValue()
    {
        return initVal;
    }

    @Override
    public boolean isAlways(ValType val)
    {
        // With no entries, allMatch on the empty stream is true, so only the initial value is
        // checked.
        return theUtil.equal(initVal, val)
          && Stream.of(entries).allMatch(e -> theUtil.equal(e.val, val));
    }

    @Override
    public List<Entry<ValType>> getDiscreteValues(boolean includeInitial)
    {
        if (includeInitial)
        {
            // Sized for the initial entry plus all entries; with three entries the list holds
            // four, and the initial value comes first at time 0 s.
            List<Entry<ValType>> out = new ArrayList<>(1 + entries.length);
            out.add(new Entry<>(new UnitDouble(0, SI.SECOND), initVal));
            out.addAll(Arrays.asList(entries));
            return out;
        }
        else
            return Arrays.asList(entries);
    }

    @Override
    public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> equivClasses)
    {
        if (obj == this)
            return true;

        if (obj == null || !obj.getClass().equals(getClass()))
            return false;

        DiscreteVariant<?> cv = (DiscreteVariant<?>)obj;
        // The initial values and the entry lists are both compared with the same equivClasses set.
        return theUtil.equal(initVal, cv.initVal, equivClasses)
          && theUtil.surrogateListsEqual(Arrays.asList(entries), Arrays.asList(cv.entries), equivClasses);
    }

    /**
     * A single entry in a discrete variant.
     */
    public static class Entry<ValType> implements Serializable,
      Comparable<Entry<ValType>>, ICyclicSurrogate
    {
        static final long serialVersionUID = 1l;

        /**
         * The entry's time; compareTo orders entries by this alone.
         */
        public final UnitDouble t;
        public final ValType val;

        public Entry(UnitDouble t, ValType val)
        {
            this.t = t;
            this.val = val;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj == this || (obj instanceof Entry<?>
                && ((Entry<?>)obj).t.equals(t)
                && Objects.equals(((Entry<?>)obj).val, val));
        }

        @Override
        public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> equivClasses)
        {
            if (obj == this)
                return true;

            if (obj == null || !getClass().equals(obj.getClass()))
                return false;

            Entry<?> entry = (Entry<?>)obj;
            // Only val goes through equivClasses; the time uses plain equals.
            return t.equals(entry.t) && theUtil.equal(val, entry.val, equivClasses);
        }

        @Override
        public int hashCode()
        {
            return 0x9234feea ^ (theUtil.hashCode(t) + theUtil.hashCode(val));
        }

        @Override
        public int compareTo(Entry<ValType> other)
        {
            // Entries at the same time compare as 0 even when their values differ.
            return t.compareTo(other.t);
        }
    }
}
