/*
 * Shows a list of 3D points as table rows whose cells are UnitDouble values, two or three columns
 * wide. load and the add and set methods turn points into rows through toRow, save turns complete
 * rows back into points, and validateData checks that no row is partial and that the count meets
 * the minimum fixed by the constructor. Cells are stored in the geometry length unit and converted
 * only by the column renderers and editors, so reading and writing never depend on the display
 * unit.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTable.UnitDoubleEditor;
import thunderheadeng.gui.table.guiTable.UnitDoubleRenderer;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a list of points in a table, one point per row. Coordinates are kept in
 * {@link Geometry#LENGTH_UNIT} and shown in the length unit of the editor's unit system.
 */
public class PointListEditor extends guiPanel {
    private static final long serialVersionUID = 1L;

    private final guiTable d_table;
    private final guiDefaultTableModel d_model;
    /** Number of coordinate columns: 2 (x, y) or 3 (x, y, z). */
    private final int d_dims;
    /** The fewest points that make a valid list. */
    private final int d_minPoints;

    /**
     * @param showZ true to edit z as well; otherwise points have z = 0
     * @param closed true when the points form a closed polygon, which needs at least 3 points
     * @param visibleRows number of rows the table shows without scrolling, or 0 to leave the size
     *            to the caller
     * @param allowEmpty true if an empty list is valid; otherwise at least one point is needed
     */
    public PointListEditor(final boolean showZ, final boolean closed, final int visibleRows, final boolean allowEmpty) {
        d_dims = showZ ? 3 : 2;
        // A closed polygon needs 3 points whatever allowEmpty says; for example closed false with
        // allowEmpty false gives a minimum of 1.
        d_minPoints = closed ? 3 : (allowEmpty ? 0 : 1);

        final String[] names = showZ ? new String[] { intl("X"), intl("Y"), intl("Z") } : new String[] { intl("X"), intl("Y") };
        final Class<?>[] types = new Class<?>[d_dims];
        for (int i = 0; i < d_dims; ++i)
            types[i] = UnitDouble.class;

        final guiTableEditor tab = new guiTableEditor(guiTableUtil.fixedColumnTable(names, types), 30);
        d_table = tab.getTable();
        // Null cells are allowed so a new row can start blank; isComplete counts such a row as
        // unfinished.
        d_table.setNullValuesAllowed(true);
        d_model = (guiDefaultTableModel) d_table.getModel();

        // The display unit is read once, so these renderers and editors keep the unit current at
        // construction.
        final Unit<?> u = displayUnit();
        for (int i = 0; i < d_dims; ++i) {
            d_table.getColumnModel().getColumn(i).setCellRenderer(new UnitDoubleRenderer(u));
            d_table.getColumnModel().getColumn(i).setCellEditor(new UnitDoubleEditor(u));
        }

        // Height is rows times row height, for example 5 rows of 16 pixels ask for 80 pixels; the
        // width is the table's preferred width.
        if (visibleRows > 0) {
            d_table.setPreferredScrollableViewportSize(new Dimension((int) d_table.getPreferredSize().getWidth(),
                visibleRows * d_table.getRowHeight()));
        }

        final GridBagHelper gbh = new GridBagHelper(this, false);
        gbh.addRow(new Object[] { tab, new double[] { 1.0, 1.0 } });
    }

    /** Length unit of the editor's unit system (SI without a running editor). */
    private static Unit<?> displayUnit() {
        final MerlinApp app = MerlinApp.getApp();
        return app != null ? app.getUnitSystem().getLength() : Geometry.LENGTH_UNIT;
    }

    public guiTable getTable() {
        return d_table;
    }

    /** The table model; its listeners hear every change of the points. */
    public TableModel getModel() {
        return d_model;
    }

    /** Replaces all points; null clears the list. */
    public void load(final List<Point3d> pts) {
        // Clears first, so a null list ends with an empty table.
        d_model.setRowCount(0);
        if (pts != null) {
            for (final Point3d pt : pts)
                addPoint(pt);
        }
    }

    /** The points of all complete rows, in row order. */
    public List<Point3d> save() {
        // Values are read in the storage unit whatever unit the columns show.
        final Unit<?> u = Geometry.LENGTH_UNIT;
        final List<Point3d> pts = new ArrayList<>();
        for (int r = 0; r < d_model.getRowCount(); ++r) {
            // Partial rows are skipped, so the result can be shorter than the row count; only
            // validateData rejects them.
            if (!isComplete(r))
                continue;
            final double x = ((UnitDouble) d_model.getValueAt(r, 0)).get(u);
            final double y = ((UnitDouble) d_model.getValueAt(r, 1)).get(u);
            // In a two-column table z is always 0.
            final double z = d_dims > 2 ? ((UnitDouble) d_model.getValueAt(r, 2)).get(u) : 0.0;
            pts.add(new Point3d(x, y, z));
        }
        return pts;
    }

    private boolean isComplete(final int row) {
        for (int c = 0; c < d_dims; ++c) {
            // A null cell or a value of another type marks the row incomplete.
            if (!(d_model.getValueAt(row, c) instanceof UnitDouble))
                return false;
        }
        return true;
    }

    private Object[] toRow(final Point3d pt) {
        final Unit<?> u = Geometry.LENGTH_UNIT;
        final Object[] row = new Object[d_dims];
        // A null point gives a row of nulls, that is a blank row.
        if (pt != null) {
            row[0] = new UnitDouble(pt.x, u);
            row[1] = new UnitDouble(pt.y, u);
            if (d_dims > 2)
                row[2] = new UnitDouble(pt.z, u);
        }
        return row;
    }

    /** Sets the point of a row; rows are added up to that row if the list is shorter. */
    public void setPoint(final Point3d pt, final int row) {
        // Pads with blank rows first, so setting row 4 in a table of 2 rows adds rows 2, 3 and 4
        // before writing.
        while (d_model.getRowCount() <= row)
            d_model.addRow(new Object[d_dims]);
        final Object[] vals = toRow(pt);
        for (int c = 0; c < d_dims; ++c)
            d_model.setValueAt(vals[c], row, c);
    }

    /** Adds a point at the end. */
    public void addPoint(final Point3d pt) {
        d_model.addRow(toRow(pt));
    }

    /** Inserts a point before the given row. */
    public void addPoint(final Point3d pt, final int row) {
        // The index is clamped to 0 through the row count, so a negative row inserts at the top
        // and a too large one appends.
        d_model.insertRow(Math.max(0, Math.min(row, d_model.getRowCount())), toRow(pt));
    }

    public void removePoint(final int row) {
        // Out-of-range rows are ignored.
        if (row >= 0 && row < d_model.getRowCount())
            d_model.removeRow(row);
    }

    public int[] getSelectedRows() {
        return d_table.getSelectedRows();
    }

    public void clearSelection() {
        d_table.clearSelection();
    }

    /** Selects one row and scrolls it into view. */
    public void selectRow(final int row) {
        if (row < 0 || row >= d_table.getRowCount())
            return;
        d_table.setRowSelectionInterval(row, row);
        // The cell in column 0 is enough to bring the row into view vertically.
        final Rectangle cell = d_table.getCellRect(row, 0, true);
        d_table.scrollRectToVisible(cell);
    }

    /** Valid when every row holds a whole point and there are enough points. */
    @Override
    public boolean validateData(final boolean showErrors, final boolean other) {
        // The base checks run first, and a failure there ends validation.
        if (!super.validateData(showErrors, other))
            return false;
        for (int r = 0; r < d_model.getRowCount(); ++r) {
            if (!isComplete(r))
                return false;
        }
        // For example a closed list with 2 complete rows fails and one with 3 passes.
        return d_model.getRowCount() >= d_minPoints;
    }
}
