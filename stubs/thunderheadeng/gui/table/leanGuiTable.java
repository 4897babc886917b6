// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.table;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * A plain table for large models: no per-cell extras, sortable rows.
 */
public class leanGuiTable extends JTable {
   private static final long serialVersionUID = 1L;

   /**
    * @param visibleRows rows the viewport shows in a scroll pane; 0 for the default
    */
   public leanGuiTable(TableModel model, int visibleRows) {
      super(model);
      setAutoCreateRowSorter(true);
      setFillsViewportHeight(true);
      if (visibleRows > 0)
         setPreferredScrollableViewportSize(new Dimension(getPreferredScrollableViewportSize().width,
                                                          visibleRows * getRowHeight()));
   }
}
