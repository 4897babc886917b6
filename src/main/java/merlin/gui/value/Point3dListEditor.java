/*
 * Edits a list of 3D points as a three-column X, Y, Z table of length values, one row per point.
 * loadValue fills the table from a list and writes null cells for null points. saveValue reads the
 * rows back in Geometry.LENGTH_UNIT and yields a null entry for any row with a missing coordinate.
 * Table edits set a dirty flag, and getValue rebuilds the value through the inherited updateValue
 * only when that flag is set. A one-permit semaphore stops loadValue and that rebuild from running
 * inside each other.
 */
package merlin.gui.value;

import static merlin.Intl.intl;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.geom.Geometry;
import merlin.gui.guiUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTable.PasteAction;
import thunderheadeng.gui.table.guiTable.UnitDoubleEditor;
import thunderheadeng.gui.table.guiTable.UnitDoubleRenderer;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

/** Editor class for lists of Point3d objects. */
public class Point3dListEditor extends AValEditor<List<Point3d>> {
    private static final long serialVersionUID = 1L;

    /**
     * Table whose model holds UnitDouble cells or null; row order is the order of points in the
     * value.
     */
    private final guiTable d_table;
    /**
     * Single permit shared by the rebuild in getValue and by loadValue; whichever finds it taken
     * skips its work instead of waiting.
     */
    private final Semaphore d_valLock = new Semaphore(1);
    /**
     * Starts true so the first getValue builds from the table. Any model change sets it, including
     * the ones loadValue makes, so a loaded list is rebuilt from the table on the next getValue.
     */
    private boolean d_valueDirty = true;

    /**
     * Initializes a new instance of the {@link Point3dListEditor} class.
     *
     * @param u Unit for length.
     * @param desc The help hint text.
     */
    public Point3dListEditor(final Unit<?> u, final String desc) {
        super(List.class);

        final String[] names = new String[] { intl("X"), intl("Y"), intl("Z") };
        final guiTableEditor tab = new guiTableEditor(guiTableUtil.fixedColumnTable(names,
            new Class[] { UnitDouble.class, UnitDouble.class, UnitDouble.class }),
            94);
        d_table = tab.getTable();
        // Null cells are needed so that a row can stand for a null point.
        d_table.setNullValuesAllowed(true);
        // All three columns display and accept entry in the given unit u.
        for (int i = 0; i < 3; ++i) {
            d_table.getColumnModel().getColumn(i).setCellRenderer(new UnitDoubleRenderer(u));
            d_table.getColumnModel().getColumn(i).setCellEditor(new UnitDoubleEditor(u));
            d_table.getColumnModel().getColumn(i).setPreferredWidth(75);
        }

        // Keeps the table's preferred width but makes the visible area at least 300 pixels tall.
        d_table.setPreferredScrollableViewportSize(new Dimension((int) d_table.getPreferredSize().getWidth(),
            Math.max(300, (int) d_table.getPreferredSize().getHeight())));

        d_table.getModel().addTableModelListener(e -> d_valueDirty = true);

        d_table.setPasteAction(new PasteAction() {
            @Override
            protected void tryPaste(final guiTable table) {
                // The default paste runs first; the checks below only look at its result.
                super.tryPaste(table);

                // If no row has a blank cell, there is nothing to ask.
                if (!getEmptyRows(table).findAny().isPresent()) {
                    return;
                }

                // Answering yes keeps the blank rows, and saveValue turns each of them into a null
                // entry.
                if (JOptionPane.showConfirmDialog(guiUtil.getWindow(table), "<html>" +
                    intl("Do you want to keep empty rows in the table? Empty rows will generate a" + "<br>random " +
                        "location for the occupant."),
                    intl("Keep Empty Rows?"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    return;
                }

                final guiDefaultTableModel mdl = (guiDefaultTableModel) table.getModel();
                // Indices come out ascending and are removed from last to first so removals do not
                // shift rows still to remove. For example, with empty rows 2 and 5, removing 5 and
                // then 2 hits both rows, whereas removing 2 first would move the old row 5 to 4.
                final List<Integer> emptyRows = getEmptyRows(table).mapToObj(i -> i).collect(Collectors.toList());
                for (int i = emptyRows.size() - 1; i >= 0; --i) {
                    mdl.removeRow(emptyRows.get(i));
                }
            }

            // A row counts as empty when any one of its three cells is null, not only when all
            // three are.
            private IntStream getEmptyRows(final guiTable table) {
                final guiDefaultTableModel mdl = (guiDefaultTableModel) table.getModel();
                return IntStream.range(0, mdl.getRowCount()).filter(r -> IntStream.range(0, 3)
                    .anyMatch(c -> mdl.getValueAt(r, c) == null));
            }
        });

        final MultiLineLabel lblHint = new MultiLineLabel(desc);
        lblHint.setForeground(Color.BLUE);
        final GridBagHelper gbh = new GridBagHelper(this);
        gbh.addRow(new Object[] { tab, new double[] { 1.0, 1.0 },
            new int[] { 1, 1 } });
        gbh.addFilledRow(lblHint);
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
    public void add(final GridBagHelper gbh) {
        gbh.addRow(new Object[] { this, 1.0 });
    }

    @Override
    public boolean validateData(final boolean showMessage, final boolean checkEnabled) {
        return super.validateData(showMessage, checkEnabled);
    }

    @Override
    public List<Point3d> getValue() {
        // tryAcquire makes a call made during loadValue return the last stored value rather than
        // block. The flag is cleared only after a rebuild has actually run.
        if (d_valueDirty && d_valLock.tryAcquire()) {
            updateValue();
            d_valueDirty = false;
            d_valLock.release();
        }

        return super.getValue();
    }

    @Override
    protected void loadValue(final List<Point3d> val) {
        // Valuelocks will leave the old value in place.
        if (!d_valLock.tryAcquire()) {
            return;
        }

        try {
            d_table.clearRows();
            final guiDefaultTableModel mdl = (guiDefaultTableModel) d_table.getModel();
            // Sizes the model to the list, then fills the rows in iteration order using the
            // counter i.
            mdl.setNumRows(val.size());

            final Unit u = Geometry.LENGTH_UNIT;
            int i = 0;
            for (final Point3d pt : val) {
                // A null point becomes three null cells, which saveValue reads back as null.
                if (pt == null) {
                    mdl.setValueAt(null, i, 0);
                    mdl.setValueAt(null, i, 1);
                    mdl.setValueAt(null, i, 2);
                } else {
                    mdl.setValueAt(new UnitDouble(pt.x, u), i, 0);
                    mdl.setValueAt(new UnitDouble(pt.y, u), i, 1);
                    mdl.setValueAt(new UnitDouble(pt.z, u), i, 2);
                }
                ++i;
            }

            // If this call re-enters loadValue, the permit is still held, so the nested call
            // returns at once.
            super.setValue(val);
            setModified(false);
        } finally {
            // Released in finally so that a failure while filling the table does not block later
            // loads and rebuilds.
            d_valLock.release();
        }
    }

    @Override
    protected List<Point3d> saveValue(final Mediator domain) {
        final guiDefaultTableModel mdl = (guiDefaultTableModel) d_table.getModel();
        final int rows = mdl.getRowCount();
        final Unit u = Geometry.LENGTH_UNIT;

        final ArrayList<Point3d> val = new ArrayList<>();
        for (int i = 0; i < rows; ++i) {
            final UnitDouble x = (UnitDouble) mdl.getValueAt(i, 0);
            final UnitDouble y = (UnitDouble) mdl.getValueAt(i, 1);
            final UnitDouble z = (UnitDouble) mdl.getValueAt(i, 2);
            // Uses the same any-null rule as the paste check; for example, the row (1, null, 3)
            // saves as null.
            if ((x == null) || (y == null) || (z == null)) {
                val.add(null);
            } else {
                // Converts each cell to Geometry.LENGTH_UNIT, the unit loadValue wrote them in.
                val.add(new Point3d(x.get(u), y.get(u), z.get(u)));
            }
        }
        val.trimToSize();

        return val;
    }
}
