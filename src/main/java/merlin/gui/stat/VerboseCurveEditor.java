package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.stat.AutoCurve;
import merlin.data.stat.CurveUtil;
import merlin.data.stat.DisabledCurve;
import merlin.gui.value.AutoCurveEditor;
import merlin.gui.value.DisabledCurveEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.MultiValEditor.Entry;
import merlin.gui.value.PopupValEditor;
import merlin.gui.value.PopupValEditor.Mode;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Prompts user for Curve type to edit each Curve.
 *
 */
public class VerboseCurveEditor extends MultiValEditor<ICurve> {

    /**
     * Offers one entry per allowed curve type. Picking an entry converts the current curve to that
     * type.
     */
    private static final long serialVersionUID = -6412345981723113656L;

    /**
     * Each flag is a separate bit, so flags combine with |.
     */
    public static final int OPT_CONSTANT = 1;
    public static final int OPT_UNIFORM = 2;
    public static final int OPT_NORM = 4;
    public static final int OPT_LOGNORM = 8;
    public static final int OPT_DISABLED = 16;
    public static final int OPT_AUTO = 32;

    /**
     * OPT_ALL leaves out OPT_DISABLED and OPT_AUTO, which must be asked for explicitly.
     */
    public static final int OPT_ALL = OPT_CONSTANT | OPT_UNIFORM | OPT_NORM | OPT_LOGNORM;

    public static Collection<Entry<ICurve, ? extends ICurve>> getEntries(int unit, int options, final boolean inline,
            UnitDoubleVR range) {
        List<Entry<ICurve, ? extends ICurve>> entries = new ArrayList<>();
        // A flag passes only if all its bits are set in options. For example, options 6 passes
        // OPT_UNIFORM (2) and OPT_NORM (4) but not OPT_CONSTANT (1).
        IntPredicate test = x -> (x & options) == x;

        // Disabled and automatic entries are added first, so they come before every distribution
        // type in the list.
        if (test.test(OPT_DISABLED)) {
            DisabledCurveEditor disabledEditor = new DisabledCurveEditor(SIUS.unit(unit));
            BooleanSupplier disabledEditorTest = () -> true;
            entries.add(new Entry<>(Intl.intl("<disabled>"), "", disabledEditor, a -> a != null, disabledEditorTest, a -> new DisabledCurve(SIUS.unit(unit))));
        }
        if (test.test(OPT_AUTO)) {
            AutoCurveEditor autoEditor = new AutoCurveEditor(SIUS.unit(unit));
            BooleanSupplier autoEditorTest = () -> true;
            entries.add(new Entry<>(Intl.intl("<automatic>"), "", autoEditor, a -> a != null, autoEditorTest, a -> new AutoCurve(SIUS.unit(unit))));
        }

        // The constant editor is always inline and has no dialog form.
        ConstantEditor constantEditor = new ConstantEditor(unit, range);
        if (test.test(OPT_CONSTANT)) {
            entries.add(new Entry<>(Intl.intl("Constant"), Intl.intl("Enter a constant value."), constantEditor, a -> a != null, () -> true,
                    a -> CurveUtil.toConstantCurve(a, unit)));
        }

        AValEditor<StdNormCurve> normEditor;
        AValEditor<LogNormCurve> logNormEditor;
        AValEditor<UniformCurve> uniformEditor;
        BooleanSupplier editNormTest;
        BooleanSupplier editLogNormTest;
        BooleanSupplier editUniformTest;

        // Inline editors are embedded directly, so selecting their entry always succeeds.
        if (inline) {
            normEditor = new NormEditor(unit, range);
            uniformEditor = new UniformEditor(unit, range);
            logNormEditor = new LogNormEditor(unit, range);
            editNormTest = () -> true;
            editUniformTest = () -> true;
            editLogNormTest = () -> true;
        }
        else {
            // Dialog editors build their inner editor from a supplier. Selecting the entry
            // succeeds only if the dialog's editValue returns true.
            DlgCurveEditor<StdNormCurve> normDlgEditor = new DlgCurveEditor<>(StdNormCurve.class, () -> new NormEditor(unit, range),
                    Intl.intl("Normal Distribution"));
            DlgCurveEditor<UniformCurve> uniformDlgEditor = new DlgCurveEditor<>(UniformCurve.class, () -> new UniformEditor(unit, range),
                    Intl.intl("Uniform Distribution"));
            DlgCurveEditor<LogNormCurve> logNormDlgEditor = new DlgCurveEditor<>(LogNormCurve.class, () -> new LogNormEditor(unit, range),
                    Intl.intl("Log Normal Distribution"));
            editNormTest = () -> normDlgEditor.editValue();
            editUniformTest = () -> uniformDlgEditor.editValue();
            editLogNormTest = () -> logNormDlgEditor.editValue();
            normEditor = normDlgEditor;
            uniformEditor = uniformDlgEditor;
            logNormEditor = logNormDlgEditor;
        }
        // Entry order is uniform, normal, then log-normal, whatever order the flags are given in.
        if (test.test(OPT_UNIFORM)) {
            entries.add(new Entry<>(Intl.intl("Uniform"), Intl.intl("Enter a uniform distribution."), uniformEditor, a -> a != null, editUniformTest,
                    a -> CurveUtil.toUniformCurve(a, unit)));
        }
        if (test.test(OPT_NORM)) {
            entries.add(new Entry<>(Intl.intl("Normal"), Intl.intl("Enter a normal distribution."), normEditor, a -> a != null, editNormTest,
                    a -> CurveUtil.toStdNormCurve(a, unit)));
        }
        if (test.test(OPT_LOGNORM)) {
            entries.add(new Entry<>(Intl.intl("Log-normal"), Intl.intl("Enter a log normal distribution."), logNormEditor, a -> a != null, editLogNormTest,
                    a -> CurveUtil.toLogNormCurve(a, unit)));
        }
        return entries;
    }

    /**
     * @param unit the unit of measurement to use in the editor
     * @param inline true if the entry editors should be created inline, false if they should exist only in popups
     */
    public VerboseCurveEditor(int unit, boolean inline) {
        this(unit, inline, UnitDoubleVR.above(0, SIUS.unit(unit), true));
    }

    /**
     * @param unit the unit of measurement to use in the editor
     * @param inline true if the entry editors should be created inline, false if they should exist only in popups
     * @param range the allowable range for values on this editor
     */
    public VerboseCurveEditor(int unit, boolean inline, UnitDoubleVR range) {
        this(unit, inline, OPT_ALL, range);
    }

    /**
     * @param unit the unit of measurement to use in the editor
     * @param inline true if the entry editors should be created inline, false if they should exist only in popups
     * @param options integer containing flags for each distribution type
     */
    public VerboseCurveEditor(int unit, boolean inline, int options) {
        this(unit, inline, options, UnitDoubleVR.above(0, SIUS.unit(unit), true));
    }

    /**
     * @param unit the unit of measurement to use in the editor
     * @param inline true if the entry editors should be created inline, false if they should exist only in popups
     * @param options integer containing flags for each distribution type
     * @param range the allowable range for values on this editor
     */
    public VerboseCurveEditor(int unit, boolean inline, int options, UnitDoubleVR range) {
        super(ICurve.class, getEntries(unit, options, inline, range), false);
    }

    /**
     * Edits a curve through a popup dialog opened from a button.
     */
    static class DlgCurveEditor<T extends ICurve> extends PopupValEditor<T> {

        private static final long serialVersionUID = 5537386820022245425L;

        public DlgCurveEditor(Class<T> editScope, Supplier<? extends IValEditor<T>> valEditor, String dlgTitle) {
            super(Mode.BUTTON, editScope, dlgTitle, valEditor, a -> guiCurveUtil.format(a));
        }
    }
}
