package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import thunderheadeng.util.theUtil;

/**
 * Keeps time-stamped snapshots in a fixed-size ring, oldest first. A snapshot arriving within one
 * record period of the newest entry is merged into it by combine. Entries therefore stay about a
 * period apart and in ascending time order.
 */
public abstract class ABoundedHistory<T> implements Serializable
{
    static final long serialVersionUID = 1L;

    private final BoundedArrayList<Entry<T>> d_history;
    private final double                     d_tPeriod;

    public ABoundedHistory(
        final double maxDuration,
        final double recordFreq)
    {
        // The capacity covers the whole duration, rounded up. For example, 10 s at 2 Hz gives 20
        // entries, and 10.1 s at 2 Hz gives ceil(20.2) = 21.
        this((int) Math.ceil(maxDuration * recordFreq), recordFreq);
    }

    public ABoundedHistory(
        final int    length,
        final double recordFreq)
    {
        // The list starts with capacity 1 and grows on demand. It trims itself once it reaches
        // length.
        d_history = new BoundedArrayList<Entry<T>>(length, 1);
        d_tPeriod = 1 / recordFreq;
    }

    public double getRecordFrequency()
    {
        return (1 / d_tPeriod);
    }

    /**
     * Returns the min of the time stamps of the snapshots stored in this history,
     * or NaN if empty.
     * 
     * @return time
     */
    public double getTMin()
    {
        if (d_history.isEmpty())
        {
            return Double.NaN;
        }
        // Index 0 is always the oldest entry, even after the ring has wrapped. This value moves
        // forward once old entries are overwritten.
        return d_history.get(0).t;
    }

    /**
     * Returns 0 rather than NaN when empty, so callers get a usable span before the first record.
     */
    public double getTLength(final double t)
    {
        if (d_history.isEmpty())
        {
            return 0;
        }
        return t - getTMin();
    }

    protected int getCount()
    {
        return d_history.size();
    }

    protected Entry<T> getEntry(final int i)
    {
        return d_history.get(i);
    }

    protected boolean isOverflowed()
    {
        return d_history.isOverflowed();
    }

    /**
     * Records the given snapshot into the history.
     * 
     * @param t
     *            the timestamp in seconds
     * @param val
     *            the snapshot
     */
    public void record(
        final double t,
        final T      val)
    {
        if (d_history.isEmpty())
        {
            d_history.add(new Entry<T>(t, val));
        }
        else
        {
            final Entry<T> last = d_history.get(d_history.size() - 1);
            // Any t before the newest entry's time plus one period is merged into that entry,
            // which keeps its own timestamp. This includes a t earlier than the newest entry. With
            // a 0.5 s period and the newest entry at 10.0, t = 10.3 is merged, while t = 10.5 goes
            // to canAddEntry. Out-of-order times never append, so timestamps stay ascending for
            // findEntry.
            if (theUtil.lt(t, last.t + d_tPeriod, 9.999999747378752E-5))
            {
                last.set(combine(last.val, val));
            }
            else if (canAddEntry(last, t, val))
            {
                // When the ring is full, this overwrites the oldest entry and sets the overflow
                // flag.
                d_history.add(new Entry<T>(t, val));
            }
        }
    }

    /**
     * Determines whether a new entry should be created. If result is false, then
     * the given value is not recorded.
     * 
     * @param last
     *            the last recorded entry
     * @param t
     *            the timestamp of the new value
     * @param val
     *            the new value
     * @return true iff a new entry should be added
     */
    protected abstract boolean canAddEntry(
        Entry<T> last,
        double   t,
        T        val);

    /**
     * Combines the given previous history with the given next entry into one.
     * 
     * @param prev
     *            the existing history
     * @param next
     *            the new history to add
     * @return combined history
     */
    protected abstract T combine(
        T prev,
        T next);

    /**
     * Search algorithm used to search for the entry that contains the given
     * timestamp in its range.
     * 
     * @param t
     *            the timestamp to search for
     * @param preferFirst
     *            if <code>t</code> falls between two entries and this is
     *            true, the index of the first one is returned. Otherwise the latter
     *            index is returned.
     * @return the index of the entry we could find that contains the given
     *         time, or -1 if the history is empty.
     */
    protected int findEntry(
        final double  t,
        final boolean preferFirst)
    {
        if (d_history.isEmpty())
        {
            return -1;
        }
        else if (t <= getTMin())
        {
            // Times at or before the oldest entry map to it, so preferFirst never yields -1 here.
            return 0;
        }
        // The search sees logical order because ArrayList is RandomAccess, so it goes through the
        // overridden get. With times [0, 1, 2] and t = 1.5 the result is -3. That becomes 1 when
        // preferFirst is true and 2 otherwise.
        int i = Collections.binarySearch(d_history, t);
        if (i < 0)
        {
            if (preferFirst)
            {
                i = -i - 2;
            }
            else
            {
                i = Math.min(-i - 1, d_history.size() - 1);
            }
        }
        return i;
    }

    public boolean isEmpty()
    {
        return d_history.isEmpty();
    }

    /**
     * A list that holds at most d_max items. Once full, each add overwrites the oldest item, and
     * d_start keeps logical index 0 on the oldest. Removal and insertion at an index are refused
     * because they would break that mapping.
     */
    public static final class BoundedArrayList<T> extends ArrayList<T>
    {
        static final long serialVersionUID = 1L;

        private final int     d_max;
        /**
         * Physical slot of the oldest item. It stays 0 until the first overwrite.
         */
        private int           d_start;
        private boolean       d_overflowed;

        /**
         * Creates a new array list guaranteed to never have more than {@code max} items.
         * Will not set the initial capacity.
         * 
         * @param max
         */
        public BoundedArrayList(
            final int max)
        {
            d_max = max;
            d_start = 0;
            d_overflowed = false;
        }

        /**
         * Creates a new array list guaranteed to never have more than {@code max} items.
         * 
         * @param max
         * @param initialCapacity
         */
        public BoundedArrayList(
            final int max,
            final int initialCapacity)
        {
            super(initialCapacity);
            d_max = max;
            d_start = 0;
            d_overflowed = false;
        }

        /**
         * @return the max size of this array list.
         */
        public int getMax()
        {
            return d_max;
        }

        public boolean isOverflowed()
        {
            return d_overflowed;
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        public boolean add(
            final T o)
        {
            if (size() == d_max)
            {
                // full: overwrite the oldest item
                d_overflowed = true;
                // When the list is full, (d_start + size()) % d_max equals d_start, which is the
                // oldest slot. With max 3 and start 0, the new item lands in slot 0 and start
                // becomes 1, so get(0) then reads slot 1.
                super.set((d_start + size()) % d_max, o);
                d_start = (d_start + 1) % d_max;
            }
            else
            {
                if (super.add(o))
                {
                    if (size() == d_max)
                    {
                        // The list can no longer grow, so spare array capacity is released.
                        trimToSize();
                    }
                }
                else
                {
                    return false;
                }
            }
            return true;
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        public T remove(
            final int index)
        {
            throw new UnsupportedOperationException();
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        public boolean remove(
            final Object o)
        {
            throw new UnsupportedOperationException();
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        public void add(
            final int index,
            final T element)
        {
            throw new UnsupportedOperationException();
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        public void clear()
        {
            super.clear();
            d_start = 0;
        }

        /**
         *
         * {@inheritDoc}
         */
        @Override
        public T get(
            final int index)
        {
            // Maps a logical index to its physical slot. The index must be in [0, size()). On an
            // empty list the modulo by zero throws ArithmeticException.
            return super.get((d_start + index) % size());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public T set(
            final int index,
            final T element)
        {
            return super.set((d_start + index) % size(), element);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int indexOf(
            final Object o)
        {
            final int i = super.indexOf(o);
            if (i < 0)
            {
                return -1;
            }
            // Converts a physical slot back to a logical index. With size 4 and start 1, slot 0 is
            // logical 3 and slot 2 is logical 1.
            return (i < d_start ? (i - d_start + size()) : (i - d_start));
        }
    }

    /**
     * Compares against a bare Double timestamp, so Collections.binarySearch can take a time as its
     * key. val stays mutable so record can replace it with a combined value.
     */
    public static final class Entry<T> implements Serializable, Comparable<Double>
    {
        static final long serialVersionUID = 1L;

        public final double t;
        public T            val;

        public Entry(
            final double t,
            final T      val)
        {
            this.t = t;
            this.val = val;
        }

        public void set(
            final T val)
        {
            this.val = val;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compareTo(
            final Double t)
        {
            return Double.compare(this.t, t);
        }
    }
}
