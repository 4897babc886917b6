/*
 * Offers a choice among up to three kinds of wait source, each backed by its own editor: a single
 * time, a list of times and a periodic interval. getEntries builds one Entry for each kind whose
 * option bit is set, and the constructors pass those entries to MultiValEditor. getTimeRange
 * supplies the one time range used by the single-time and interval editors and by the list
 * editor's first-time check.
 */
package merlin.mv.gui.behaviors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.IntPredicate;

import merlin.Intl;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.value.MultiValEditor;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDoubleVR;

/**
 * Editor for times-valued data
 */
public class WaitSrcEditorPnl
        extends MultiValEditor<IWaitUntilSrc> {

    private static final long serialVersionUID = 1L;

    /**
     * Bit flags meant to be combined with |. OPT_ALL combines all three (1, 2 and 4) into 7.
     */
    public static final int OPT_SINGLE_TIME = 1 << 0;
    public static final int OPT_INTERVAL    = 1 << 1;
    public static final int OPT_LIST        = 1 << 2;

    public static final int OPT_ALL = OPT_SINGLE_TIME | OPT_INTERVAL | OPT_LIST;

    static UnitDoubleVR getTimeRange() {

        return UnitDoubleVR.above(0.0, SI.SECOND, true);
    }

    public static Collection<Entry<IWaitUntilSrc, ? extends IWaitUntilSrc>> getEntries(
            final int p_dimension, final int p_opts) {

        final Collection<Entry<IWaitUntilSrc, ? extends IWaitUntilSrc>> entries = new ArrayList<>();

        // opt.test(flag) is true only when every bit of flag is also set in p_opts. For example,
        // with p_opts = OPT_SINGLE_TIME | OPT_LIST = 5, test(1) gives 1 & 5 = 1, which is true;
        // test(2) gives 0, which is false; test(4) gives 4, which is true. With p_opts = 0 the
        // collection comes back empty.
        final IntPredicate opt = (p_opts2) -> (p_opts2 & p_opts) == p_opts2;

        if (opt.test(OPT_SINGLE_TIME)) {
            final SimpleWaitSrcEditor pnl = new SimpleWaitSrcEditor(p_dimension);
            // Each entry pairs its editor with a conversion method from IWaitUntilSrc for that
            // kind.
            entries.add(new Entry<>(
                    Intl.intl("Wait until a specific time"),
                    Intl.intl("Enter a single time. Occupants will "
                            + "wait until this time."),
                    pnl, (value) -> value != null, () -> true,
                    IWaitUntilSrc::convertToSimple));
        }

        // Entries are added in the order single, list, interval, which is not the bit order, so
        // the list option comes before the periodic one.
        if (opt.test(OPT_LIST)) {
            final ListWaitSrcEditor pnl = new ListWaitSrcEditor(p_dimension);
            entries.add(new Entry<>(
                    Intl.intl("Wait until next scheduled time"),
                    Intl.intl("Enter a list of times. Occupants will wait until the "
                            + "next time in the list."),
                    pnl, (value) -> value != null, () -> true,
                    IWaitUntilSrc::convertToList));
        }

        if (opt.test(OPT_INTERVAL)) {
            final IntervalWaitSrcEditor pnl = new IntervalWaitSrcEditor(p_dimension);
            entries.add(new Entry<>(
                    Intl.intl("Wait until next periodic time"),
                    Intl.intl("Enter a periodic function. Occupants "
                            + "will wait until the next time in this function."),
                    pnl, (value) -> value != null, () -> true,
                    IWaitUntilSrc::convertToIntervals));
        }

        return entries;
    }

    /**
     * With no options given, all three kinds are offered.
     */
    public WaitSrcEditorPnl(final int p_dimension) {

        this(p_dimension, OPT_ALL);
    }

    public WaitSrcEditorPnl(final int p_dimension, final int p_opts) {

        super(IWaitUntilSrc.class, getEntries(p_dimension, p_opts), true);
    }

}
