/*
 * Keeps a bounded history of doubles, limited either by a time window or by an entry count,
 * depending on the constructor used. A value is accepted only when it differs from the compared
 * entry beyond a 0.001 tolerance, and combining keeps the newer value. getAverage returns a
 * time-weighted mean, with each entry holding until the next entry or the query time.
 */
package inferno.data2;

import thunderheadeng.util.theUtil;

/**
 * Holds a history of double values.
 */
public class DoubleHistory extends ABoundedHistory<Double> {
    static final long serialVersionUID = 1L;

    public DoubleHistory(final double timeWindow, final double defaultValue) {
        super(timeWindow, defaultValue);
    }

    public DoubleHistory(final int size, final double defaultValue) {
        super(size, defaultValue);
    }

    @Override
    protected boolean canAddEntry(final Entry<Double> e, final double t, final Double newVal) {
        // Values within 0.001 of the entry, as judged by theUtil.eq, are not added.
        return !theUtil.eq(e.val.doubleValue(), newVal, 0.001);
    }

    @Override
    protected Double combine(final Double v1, final Double v2) {
        return v2;
    }

    public double getAverage(final double t, final double timeWindow) {
        if (isEmpty()) {
            return 0;
        }

        final double t1 = t - timeWindow;
        int i = findEntry(t1, true);
        if (i == -1) {
            // Falls back to the first entry when findEntry returns -1.
            i = 0;
        }

        final int size = getCount();
        // The window start is never earlier than the first entry used, so time before that entry
        // is left out of the divisor.
        final double actualT1 = Math.max(t1, getEntry(i).t);
        final double totalDt = t - actualT1;
        double avg = 0;
        for (; i < size; ++i) {
            final Entry<Double> e = getEntry(i);
            final double entryT1 = Math.max(e.t, actualT1);
            final double entryT2;
            if (i < size-1) {
                entryT2 = getEntry(i+1).t;
            } else {
                entryT2 = t;
            }
            assert entryT2 >= entryT1;
            avg += e.val * (entryT2 - entryT1);
        }

        // For example, entries (t=0, 2) and (t=4, 6) queried at t=10 with a window of 10 give (2·4
        // + 6·6) / 10 = 4.4.
        return avg / totalDt;
    }
}
