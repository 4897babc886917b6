/*
 * Wraps a PointListEditor and passes its table, selection and point edits straight through, adding
 * conversion between the rows and arrays of points or a polygon. The closed flag sets both the
 * minimum of three vertices and whether an empty list is allowed.
 */
package merlin.gui;

import java.util.Arrays;
import java.util.List;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

/**
 * Edits the points of a polygon (or of a plain list of positions) in a table, one vertex per row,
 * in order. Only the first loop of a polygon is edited.
 */
public class PolygonEditor extends guiPanel {
    private static final long serialVersionUID = 1L;

    private final PointListEditor d_points;

    /**
     * @param showZ true to edit z as well; otherwise vertices have z = 0
     * @param visibleRows number of rows the table shows without scrolling
     * @param closed true for a closed polygon (at least 3 vertices); false for a list of positions
     *            that may be empty
     */
    public PolygonEditor(final boolean showZ, final int visibleRows, final boolean closed) {
        // An open list may be empty while a closed one needs three points, so allowEmpty is passed
        // as the negation of closed.
        d_points = new PointListEditor(showZ, closed, visibleRows, !closed);
        final GridBagHelper gbh = new GridBagHelper(this, false);
        gbh.addRow(new Object[] { d_points, new double[] { 1.0, 1.0 } });
    }

    /** The table of the vertices. */
    public PointListEditor getPointListEditor() {
        return d_points;
    }

    public TableModel getModel() {
        return d_points.getModel();
    }

    public ListSelectionModel getSelectionModel() {
        return d_points.getTable().getSelectionModel();
    }

    public int[] getSelectedRows() {
        return d_points.getSelectedRows();
    }

    public void clearSelection() {
        d_points.clearSelection();
    }

    public void selectRow(final int row) {
        d_points.selectRow(row);
    }

    /** Shows the first loop of a polygon; null clears the table. */
    public void load(final IPolygon poly) {
        // Only loop 0 is read; the cast on null selects the array overload of load.
        load(poly != null ? PolyUtil.getLoop(poly, 0, false) : (Point3d[]) null);
    }

    /** Shows the points; null clears the table. */
    public void load(final Point3d[] pts) {
        d_points.load(pts != null ? Arrays.asList(pts) : null);
    }

    /** The vertices of all complete rows. */
    public Point3d[] savePoints() {
        final List<Point3d> pts = d_points.save();
        // Incomplete rows are left out, so the array can hold fewer points than the table has
        // rows.
        return pts.toArray(new Point3d[pts.size()]);
    }

    /** The polygon made of the vertices. */
    public IPolygon savePolygon() {
        // No minimum is checked here; the polygon is built from whatever complete vertices there
        // are, while the count rule lives in the point editor's validateData.
        return new NGon(savePoints());
    }

    public void setPoint(final Point3d pt, final int row) {
        d_points.setPoint(pt, row);
    }

    public void addPoint(final Point3d pt) {
        d_points.addPoint(pt);
    }

    public void addPoint(final Point3d pt, final int row) {
        d_points.addPoint(pt, row);
    }

    public void removePoint(final int row) {
        d_points.removePoint(row);
    }
}
