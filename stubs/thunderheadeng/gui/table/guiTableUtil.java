// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.table;

import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.TableColumn;

import thunderheadeng.util.Pair;

/**
 * Builds the common tables.
 */
public class guiTableUtil {
   private guiTableUtil() {
   }

   /** An empty model with the given column names and classes. */
   public static guiDefaultTableModel fixedColumnTable(String[] names, Class<?>... classes) {
      return new guiDefaultTableModel(names, classes);
   }

   /**
    * A table of objects, one per row, with the given columns (their editors and renderers set),
    * and its model.
    *
    * @param rowHeight height of the rows in pixels; 0 keeps the default
    */
   public static <T> Pair<guiTable, ObjectTableModel<T>> objectTable(Supplier<T> factory, List<TableColProp<T, ?>> cols,
                                                                     int rowHeight) {
      final ObjectTableModel<T> model = new ObjectTableModel<>(factory, cols);
      final guiTable table = new guiTable(model, 0);
      if (rowHeight > 0)
         table.setRowHeight(rowHeight);
      for (int i = 0; i < cols.size(); i++) {
         final TableColProp<T, ?> p = cols.get(i);
         final TableColumn c = table.getColumnModel().getColumn(i);
         if (p.editor != null)
            c.setCellEditor(p.editor);
         if (p.renderer != null)
            c.setCellRenderer(p.renderer);
         else if (p.editor instanceof javax.swing.table.TableCellRenderer)
            c.setCellRenderer((javax.swing.table.TableCellRenderer)p.editor);
      }
      return new Pair<>(table, model);
   }
}
