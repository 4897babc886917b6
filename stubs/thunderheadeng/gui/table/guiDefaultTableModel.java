// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.table;

import java.util.Arrays;

import javax.swing.table.DefaultTableModel;

/**
 * A table model with a class per column, columns that can be made read-only, and limits on
 * adding and removing rows (used by {@link guiTableEditor}).
 */
public class guiDefaultTableModel extends DefaultTableModel {
   private static final long serialVersionUID = 1L;

   private Class<?>[] d_classes;
   private boolean[] d_editable;
   private final boolean d_canAddRows;
   private final int d_maxRows;
   private final boolean d_canRemoveRows;
   private final int d_hints;

   public guiDefaultTableModel(String[] names, Class<?>[] classes) {
      super(names, 0);
      d_classes = Arrays.copyOf(classes, names.length);
      d_canAddRows = true;
      d_maxRows = Integer.MAX_VALUE;
      d_canRemoveRows = true;
      d_hints = 0;
      initEditable();
   }

   /**
    * @param rows rows to start with
    * @param cols columns
    * @param canAddRows whether rows can be added
    * @param maxRows most rows allowed
    * @param canRemoveRows whether rows can be removed
    * @param hints layout hints kept for the table
    */
   public guiDefaultTableModel(int rows, int cols, boolean canAddRows, int maxRows, boolean canRemoveRows, int hints) {
      super(rows, cols);
      d_classes = new Class<?>[cols];
      Arrays.fill(d_classes, Object.class);
      d_canAddRows = canAddRows;
      d_maxRows = maxRows;
      d_canRemoveRows = canRemoveRows;
      d_hints = hints;
      initEditable();
   }

   private void initEditable() {
      d_editable = new boolean[getColumnCount()];
      Arrays.fill(d_editable, true);
   }

   public int getHints() {
      return d_hints;
   }

   public boolean canAddRows() {
      return d_canAddRows && getRowCount() < d_maxRows;
   }

   public boolean canRemoveRows() {
      return d_canRemoveRows;
   }

   /** Sets the class of every column. */
   public void setColumnClass(Class<?> c) {
      Arrays.fill(d_classes, c);
   }

   public void setColumnClass(int col, Class<?> c) {
      d_classes[col] = c;
   }

   @Override
   public Class<?> getColumnClass(int col) {
      return col < d_classes.length && d_classes[col] != null ? d_classes[col] : Object.class;
   }

   public void setColumnEditable(int col, boolean editable) {
      if (col < d_editable.length)
         d_editable[col] = editable;
   }

   /** A row past the end is added, so a table can be filled cell by cell after clearing it. */
   @Override
   public void setValueAt(Object value, int row, int col) {
      if (row >= getRowCount())
         setRowCount(row + 1);
      super.setValueAt(value, row, col);
   }

   @Override
   public boolean isCellEditable(int row, int col) {
      return col >= d_editable.length || d_editable[col];
   }
}
