// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.AbstractTableModel;

/**
 * A table model of a list of objects, one per row, with columns described by
 * {@link TableColProp}s. New rows are made by a factory.
 */
public class ObjectTableModel<T> extends AbstractTableModel {
   private static final long serialVersionUID = 1L;

   private final Supplier<T> d_factory;
   private final List<TableColProp<T, ?>> d_cols;
   private final List<T> d_rows = new ArrayList<>();

   public ObjectTableModel(Supplier<T> factory, List<TableColProp<T, ?>> cols) {
      d_factory = factory;
      d_cols = new ArrayList<>(cols);
   }

   public List<TableColProp<T, ?>> getColumns() {
      return Collections.unmodifiableList(d_cols);
   }

   /** The row objects, in order. */
   public List<T> getRows() {
      return Collections.unmodifiableList(d_rows);
   }

   public void setRows(List<? extends T> rows) {
      d_rows.clear();
      if (rows != null)
         d_rows.addAll(rows);
      fireTableDataChanged();
   }

   /** Inserts a new object from the factory; returns its row. */
   public int insertRow(int row) {
      final int r = Math.max(0, Math.min(row, d_rows.size()));
      d_rows.add(r, d_factory.get());
      fireTableRowsInserted(r, r);
      return r;
   }

   public void removeRow(int row) {
      d_rows.remove(row);
      fireTableRowsDeleted(row, row);
   }

   public void moveRow(int from, int to) {
      final T t = d_rows.remove(from);
      d_rows.add(to, t);
      fireTableDataChanged();
   }

   @Override
   public int getRowCount() {
      return d_rows.size();
   }

   @Override
   public int getColumnCount() {
      return d_cols.size();
   }

   @Override
   public String getColumnName(int col) {
      return d_cols.get(col).name;
   }

   @Override
   public Class<?> getColumnClass(int col) {
      return d_cols.get(col).type;
   }

   @Override
   public boolean isCellEditable(int row, int col) {
      return d_cols.get(col).setter != null;
   }

   @Override
   public Object getValueAt(int row, int col) {
      return d_cols.get(col).getter.apply(d_rows.get(row));
   }

   @Override
   public void setValueAt(Object val, int row, int col) {
      d_cols.get(col).set(d_rows.get(row), val);
      fireTableCellUpdated(row, col);
   }
}
