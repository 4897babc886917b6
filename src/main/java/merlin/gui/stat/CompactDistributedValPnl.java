package merlin.gui.stat;

import java.awt.FontMetrics;
import java.util.EnumSet;
import java.util.function.Predicate;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.APopupValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Edits a distributed value within a panel.
 *
 */
public class CompactDistributedValPnl extends APopupValEditor<IDistributedVal<UnitDouble>> {

    /**
     * The value is shown as a one-line link. Clicking it opens a modal dialog, and only an
     * accepted dialog replaces the value.
     */
    private static final long serialVersionUID = 1L;

    private final String d_name;
    private final JEditorPane d_editor;
    private final int d_unit;
    private final UnitDoubleVR d_range;
    private final Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> d_options;
    /**
     * This editor keeps its own modified flag alongside the base one. isModified reports true if
     * either is set.
     */
    private boolean d_modified = false;

    public CompactDistributedValPnl(String name, int unit) {
        // By default the range is bounded below at 0 in the editing unit.
        this(name, unit, UnitDoubleVR.above(0, SIUS.unit(unit), true));
    }

    public CompactDistributedValPnl(String name, int unit, UnitDoubleVR range) {
        // By default the dialog offers every type in VerboseDistributedValEditor.OPT_ALL.
        this(name, unit, range, VerboseDistributedValEditor.OPT_ALL);
    }

    /**
     * Constructor
     *
     * @param name the panel name
     * @param unit the unit to use for editing and display
     * @param range the range of possible values
     * @param allowedOptions set of distribution types that may be configured by the user
     */
    public CompactDistributedValPnl(String name, int unit, UnitDoubleVR range, EnumSet<VerboseDistributedValEditor.Type> allowedOptions) {
        // The type set becomes a predicate over value classes, so the main constructor takes a
        // single kind of filter.
        this(name, unit, range, VerboseDistributedValEditor.getTypeTest(allowedOptions));
    }

    /**
     * The options predicate is tested against distribution classes to decide which types the
     * dialog lets the user pick.
     */
    public CompactDistributedValPnl(String name, int unit, UnitDoubleVR range, Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> options) {
        super(IDistributedVal.class);
        d_options = options;
        d_unit = unit;
        d_name = name;
        d_range = range;

        // Element to edit and display the value
        d_editor = guiUtil.getHtmlLabel("", e -> editValue());

        GridBagHelper p2 = new GridBagHelper(this, false);
        add(p2);
        p2.finalizeRows();
        // The current value is shown straight away. A null value shows as the localized "[mixed]"
        // text.
        loadValue(this.<IDistributedVal<UnitDouble>>getValue());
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
    public void add(GridBagHelper pnl) {
        // When embedded in another panel, this adds only the link label, as one row.
        pnl.addRow(new Object[]{d_editor});
    }

    @Override
    public void setModified(boolean modified) {
        // Keep the local flag in step with the base flag, so clearing one clears both.
        d_modified = modified;
        super.setModified(modified);
    }

    @Override
    public boolean isModified() {
        return d_modified || super.isModified();
    }

    /**
     * Pops up an editor dialog for the distributed value.
     *
     * @return true if the edited value was accepted
     */
    public boolean editValue() {
        // A new dialog editor is built on every call, so nothing carries over from an earlier
        // edit.
        VerboseDistributedValEditor edit = new VerboseDistributedValEditor(d_unit, true, d_options, d_range);
        // 9: dialog button flags
        guiDialog d_dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_name, 9);
        applyButtonLabels(d_dlg);
        GridBagHelper dialogPane = new GridBagHelper(d_dlg.getDialogPane());
        dialogPane.addRow(new Object[]{edit});
        dialogPane.finalizeRows();
        // The dialog starts from the current value, not from a blank one.
        edit.setValue(this.<IDistributedVal<UnitDouble>>getValue());
        // Only a result of 1 commits. Any other result leaves the value unchanged and returns
        // false.
        if (d_dlg.doModal() == 1) {
            setValue(edit.<IDistributedVal<UnitDouble>>getValue());
            return true;
        }
        return false;
    }

    @Override
    public void loadValue(IDistributedVal<UnitDouble> val) {
        FontMetrics metrics = d_editor.getFontMetrics(d_editor.getFont());
        final String fullFormattedText = format(val);
        // The text is shortened to a limit of 100 measured with the label's own font metrics. The
        // full text is kept for the tooltip.
        final String value = guiUtil.shorten(fullFormattedText, 100, metrics);
        // Wrapping the text in an anchor makes it render as a link.
        d_editor.setText("<html><a href=\"blank\">" + value + "</a></html>");
        if(!fullFormattedText.equals(value)) {
            d_editor.setToolTipText(fullFormattedText); // Show the full text if they hover over it
        }
        else {
            // The tooltip is cleared here so that one left from an earlier, longer value does not
            // remain.
            d_editor.setToolTipText(null); // We have the full text displayed in the editor
        }
        // A load is no edit: every load marks the panel unmodified, including the initial load in
        // the constructor.
        setModified(false);
        revalidate();
    }

    @Override
    protected IDistributedVal<UnitDouble> saveValue(Mediator med) {
        // The label holds no editable state. The value only changes through setValue after the
        // dialog is accepted.
        return getValue();
    }

    public static String format(IDistributedVal<UnitDouble> val) {
        if (val == null) {
            // A null value is shown as this placeholder and is never passed to guiCurveUtil.
            return Intl.intl("[mixed]");
        }
        return guiCurveUtil.format(val);
    }

}
