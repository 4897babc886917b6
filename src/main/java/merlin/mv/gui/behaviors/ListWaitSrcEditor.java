/*
 * Edits a listed wait source as a single-column table of times that uses the unit for the given
 * dimension. loadValue clears the table and writes one row per stored curve, using each curve's
 * average. saveValue turns every non-empty cell back into a ConstantCurve, so a loaded curve with
 * spread comes back as a constant at its mean. validateData requires the first entered time to
 * fall in the shared time range. Each later time must be strictly greater than the one before it.
 */
package merlin.mv.gui.behaviors;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

class ListWaitSrcEditor
        extends AValEditor<ListedWaitUntilSrc> {

    private static final long serialVersionUID = 1L;

    private final guiTable d_table;

    public ListWaitSrcEditor(final int p_dimension) {

        super(ListedWaitUntilSrc.class);

        final guiTableEditor ed = new guiTableEditor(
                guiTableUtil.fixedColumnTable(
                        new String[]{Intl.intl("Time")},
                        new Class[]{UnitDouble.class}), 30);
        d_table = registerEd(ed.getTable());
        d_table.addValueChangedListener("value");
        // The column's cell editor reads and writes values in the application's unit for
        // p_dimension, so the table shows times in the user's unit system.
        d_table.getColumnModel().getColumn(0).setCellEditor(
                new guiTable.UnitDoubleEditor(
                        MerlinApp.getApp().getUnitSystem().getUnit(p_dimension)));
        d_table.setNullValuesAllowed(false);
        d_table.autoSizeColumns(500);
        d_table.getColumnModel().getColumn(0).setPreferredWidth(200);
        // The viewport height is capped at 500 pixels, so a long list scrolls instead of growing
        // the dialog, while the width follows the table's preferred width.
        d_table.setPreferredScrollableViewportSize(new Dimension(
                d_table.getPreferredSize().width,
                Math.min(500, d_table.getPreferredSize().height)));

        final GridBagHelper helper = new GridBagHelper(this);
        helper.addRow(ed);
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

        p_helper.addRow(this, 1.0);
    }

    @Override
    protected void loadValue(final ListedWaitUntilSrc p_value) {

        // Listeners stay stripped for both the clearing and the refilling, and are restored once
        // at the end.
        final IListenerStripper stripper = guiUtil.stripListeners(d_table);

        final guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        // Rows are removed from the last one back to the first, so removing a row never shifts the
        // index of a row that is still waiting to be removed.
        for (int r = model.getRowCount() - 1; r >= 0; r--) {
            model.removeRow(r);
        }

        // A null value leaves the table empty after it has been cleared.
        if (p_value != null) {

            final List<ICurve> goTimes = p_value.d_goTimes;

            for (int r = 0; r < goTimes.size(); r++) {
                // Only getAvg of each curve is shown; any spread in the stored curve is not kept
                // in the table.
                model.setValueAt(goTimes.get(r).getAvg(), r, 0);
            }
        }

        stripper.restore();
    }

    @Override
    protected ListedWaitUntilSrc saveValue(final Mediator p_mediator) {

        final guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        final int numRows = model.getRowCount();

        final List<ICurve> goTimes = new ArrayList<>(numRows);
        for (int r = 0; r < numRows; r++) {

            final UnitDouble value = (UnitDouble) model.getValueAt(r, 0);
            // Empty cells are skipped, so blank rows drop out and an all-blank table saves an
            // empty list.
            if (value != null) {
                goTimes.add(new ConstantCurve(value));
            }
        }

        return new ListedWaitUntilSrc(goTimes);
    }

    @Override
    public boolean validateData(final boolean p_showError, final boolean p_flag2) {

        if (!super.validateData(p_showError, p_flag2)) {
            return false;
        }

        final guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        final UnitDoubleVR range = WaitSrcEditorPnl.getTimeRange();
        final int numRows = model.getRowCount();

        // prevTime holds the last non-empty time seen; empty rows are skipped, so gaps in the
        // table do not break the ordering check.
        UnitDouble prevTime = null;
        for (int tableRow = 0; tableRow < numRows; tableRow++) {
            final UnitDouble currTime = (UnitDouble) model.getValueAt(tableRow, 0);
            if (currTime != null) {

                // Only the first non-empty time is checked against the range. Later times just
                // have to exceed the previous one, which keeps them above the first. For example,
                // 10, 20, 20 fails at the third row because compareTo returns 0, and 10, 5 fails
                // at the second row.
                if (prevTime != null) {

                    if (currTime.compareTo(prevTime) <= 0) {
                        // The offending cell is flagged and validation stops at the first bad row.
                        d_table.flagInvalidCell(tableRow, 0, p_showError, p_flag2,
                                Intl.intl("Wait times must be listed in ascending order."));
                        return false;
                    }

                    prevTime = currTime;

                } else {
                    if (!range.checkValue(currTime)) {
                        final String msg = range.describeRange();
                        d_table.flagInvalidCell(tableRow, 0, p_showError, p_flag2, msg);
                        return false;
                    }

                    prevTime = currTime;
                }
            }
        }

        return true;
    }

}
