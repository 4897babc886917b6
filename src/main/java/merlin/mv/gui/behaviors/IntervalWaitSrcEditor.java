/*
 * Edits a cycled wait source made of two curves: a time offset and a repeat interval. Each curve
 * has its own curve editor, and both editors share the time range from
 * WaitSrcEditorPnl.getTimeRange. loadValue copies the value's two curves into the editors with
 * their listeners detached. saveValue builds a new value from whatever the editors hold now.
 * validateData rejects the entry when either curve is missing.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.VerboseCurveEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ICurve;

class IntervalWaitSrcEditor
        extends AValEditor<IWaitUntilSrc.CycledWaitUntilSrc> {

    private static final long serialVersionUID = 1L;

    /**
     * Both editors are wrapped by registerEd, and their fields are assigned in the constructor.
     * The offset editor fills the first row and the interval editor the second.
     */
    private VerboseCurveEditor d_initTimeEditor;
    private VerboseCurveEditor d_intervalEditor;

    public IntervalWaitSrcEditor(final int p_dimension) {

        super(IWaitUntilSrc.CycledWaitUntilSrc.class);

        // A single range object is created here and passed to both editors, so the offset and the
        // interval obey the same time bounds.
        final UnitDoubleVR range = WaitSrcEditorPnl.getTimeRange();
        d_initTimeEditor = registerEd(
                new VerboseCurveEditor(p_dimension, false, range));
        d_intervalEditor = registerEd(
                new VerboseCurveEditor(p_dimension, false, range));

        final GridBagHelper helper = new GridBagHelper(this, false);
        helper.addRow(new guiLabel(Intl.intl("Time offset:")),
                d_initTimeEditor, 1.0, 0);
        helper.addRow(new guiLabel(Intl.intl("Time interval:")),
                d_intervalEditor, 1.0, 0);
        helper.finalizeRows();
    }

    @Override
    public boolean isLive() {

        return true;
    }

    @Override
    public String formatNonLiveValue() {

        return "";
    }

    /**
     * Placed with add rather than addRow, unlike ListWaitSrcEditor, so this editor is laid out as
     * a single component with weight 1.0.
     */
    @Override
    public void add(final GridBagHelper p_helper) {

        p_helper.add(this, 1.0);
    }

    @Override
    protected void loadValue(final IWaitUntilSrc.CycledWaitUntilSrc p_value) {

        // Listeners on both editors are stripped before setValue and restored afterwards, so
        // loading a stored value does not raise change events as if the user had edited it.
        // p_value is dereferenced with no null check, so callers must pass a value.
        final IListenerStripper initStripper = guiUtil.stripListeners(d_initTimeEditor);
        final IListenerStripper intervalStripper = guiUtil.stripListeners(d_intervalEditor);

        d_initTimeEditor.setValue(p_value.d_initialTime);
        d_intervalEditor.setValue(p_value.d_intervalTime);

        initStripper.restore();
        intervalStripper.restore();
    }

    @Override
    protected IWaitUntilSrc.CycledWaitUntilSrc saveValue(final Mediator p_mediator) {

        return new IWaitUntilSrc.CycledWaitUntilSrc(
                (ICurve) d_initTimeEditor.getValue(),
                (ICurve) d_intervalEditor.getValue());
    }

    /**
     * The base check runs first and its failure is passed straight through. p_flag decides whether
     * an error dialog is shown; p_flag2 only goes to the base check.
     */
    @Override
    public boolean validateData(final boolean p_flag, final boolean p_flag2) {

        if (!super.validateData(p_flag, p_flag2)) {
            return false;
        }

        final ICurve curve1 = (ICurve) d_initTimeEditor.getValue();
        final ICurve curve2 = (ICurve) d_intervalEditor.getValue();
        // A null curve in either editor fails validation. One message covers both fields, so the
        // dialog does not say which one is empty.
        if (curve1 == null || curve2 == null) {
            if (p_flag) {
                guiDialog.showInvalidEntryMessage(this,
                        Intl.intl("A value must be entered for all parameters."));
            }
            return false;
        }

        return true;
    }

}
