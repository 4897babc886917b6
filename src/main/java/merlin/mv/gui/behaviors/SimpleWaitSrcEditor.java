/*
 * Edits a simple wait source that holds one wait-time curve, using a curve editor bounded by the
 * shared time range. loadValue puts the stored curve into the editor, and saveValue wraps the
 * editor's current curve in a new SimpleWaitUntilSrc. validateData adds no check beyond the base
 * editor's.
 */
package merlin.mv.gui.behaviors;

import merlin.data.egress.scripting.IWaitUntilSrc.SimpleWaitUntilSrc;
import merlin.data.egress.scripting.Wait;
import merlin.gui.stat.VerboseCurveEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.stat.ICurve;

class SimpleWaitSrcEditor
        extends AValEditor<SimpleWaitUntilSrc> {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only value editor here; it is created through registerEd in the constructor.
     */
    private VerboseCurveEditor d_editor;

    public SimpleWaitSrcEditor(final int p_dimension) {

        super(SimpleWaitUntilSrc.class);

        d_editor = registerEd(new VerboseCurveEditor(
                p_dimension, false, WaitSrcEditorPnl.getTimeRange()));

        final GridBagHelper helper = new GridBagHelper(this, false);
        helper.addRow(Wait.TIME.getNameWithColon(), d_editor, 1.0, 0);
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

    @Override
    public void add(final GridBagHelper p_helper) {

        p_helper.add(this, 1.0);
    }

    @Override
    protected void loadValue(final SimpleWaitUntilSrc p_value) {

        // p_value is dereferenced with no null check. Unlike IntervalWaitSrcEditor, listeners stay
        // attached while the value is set.
        final ICurve waitTime = p_value.d_waitTime;
        d_editor.setValue(waitTime);
    }

    @Override
    protected SimpleWaitUntilSrc saveValue(final Mediator p_mediator) {

        // The editor's value is cast to ICurve and wrapped unchanged; a null curve is not rejected
        // by validateData here.
        final ICurve waitTime = (ICurve) d_editor.getValue();
        return new SimpleWaitUntilSrc(waitTime);
    }

    @Override
    public boolean validateData(final boolean p_showError, final boolean p_flag2) {

        if (!super.validateData(p_showError, p_flag2)) {
            return false;
        }

        return true;
    }

}
