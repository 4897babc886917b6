// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import thunderheadeng.gui.guiPanel;

/**
 * A table in a scroll pane with buttons to insert, remove and move rows.
 */
public class guiTableEditor extends guiPanel {
   private static final long serialVersionUID = 1L;

   private final guiTable d_table;

   public guiTableEditor(TableModel model, int visibleRows) {
      this(new guiTable(model, 0), visibleRows);
   }

   /**
    * @param visibleRows most rows the scroll pane shows before it scrolls
    */
   public guiTableEditor(guiTable table, int visibleRows) {
      super(new BorderLayout(0, 4));
      d_table = table;
      final JScrollPane sp = new JScrollPane(table);
      final int h = Math.min(Math.max(1, visibleRows), Math.max(4, table.getRowCount() + 1)) * table.getRowHeight();
      table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width, h));
      add(sp, BorderLayout.CENTER);

      final guiPanel btns = new guiPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
      final JButton add = new JButton("Insert Row");
      add.addActionListener(e -> insertRow());
      final JButton del = new JButton("Delete Rows");
      del.addActionListener(e -> deleteRows());
      final JButton up = new JButton("Move Up");
      up.addActionListener(e -> moveRow(-1));
      final JButton down = new JButton("Move Down");
      down.addActionListener(e -> moveRow(1));
      btns.add(add);
      btns.add(del);
      btns.add(up);
      btns.add(down);
      final TableModel m = table.getModel();
      final boolean canAdd = !(m instanceof guiDefaultTableModel) || ((guiDefaultTableModel)m).canAddRows();
      final boolean canDel = !(m instanceof guiDefaultTableModel) || ((guiDefaultTableModel)m).canRemoveRows();
      add.setEnabled(canAdd);
      del.setEnabled(canDel);
      if (m instanceof DefaultTableModel || m instanceof ObjectTableModel)
         add(btns, BorderLayout.SOUTH);
   }

   public guiTable getTable() {
      return d_table;
   }

   private void stopEditing() {
      if (d_table.isEditing() && !d_table.getCellEditor().stopCellEditing())
         d_table.getCellEditor().cancelCellEditing();
   }

   private void insertRow() {
      stopEditing();
      final TableModel m = d_table.getModel();
      final int sel = d_table.getSelectedRow();
      final int at = sel < 0 ? m.getRowCount() : sel;
      if (m instanceof guiDefaultTableModel && !((guiDefaultTableModel)m).canAddRows())
         return;
      if (m instanceof DefaultTableModel)
         ((DefaultTableModel)m).insertRow(at, new Object[m.getColumnCount()]);
      else if (m instanceof ObjectTableModel)
         ((ObjectTableModel<?>)m).insertRow(at);
      else
         return;
      d_table.setRowSelectionInterval(at, at);
   }

   private void deleteRows() {
      stopEditing();
      final TableModel m = d_table.getModel();
      final int[] rows = d_table.getSelectedRows();
      for (int i = rows.length - 1; i >= 0; i--) {
         if (m instanceof DefaultTableModel)
            ((DefaultTableModel)m).removeRow(rows[i]);
         else if (m instanceof ObjectTableModel)
            ((ObjectTableModel<?>)m).removeRow(rows[i]);
      }
   }

   private void moveRow(int dir) {
      stopEditing();
      final TableModel m = d_table.getModel();
      final int r = d_table.getSelectedRow();
      final int to = r + dir;
      if (r < 0 || to < 0 || to >= m.getRowCount())
         return;
      if (m instanceof DefaultTableModel)
         ((DefaultTableModel)m).moveRow(r, r, to);
      else if (m instanceof ObjectTableModel)
         ((ObjectTableModel<?>)m).moveRow(r, to);
      else
         return;
      d_table.setRowSelectionInterval(to, to);
   }
}
