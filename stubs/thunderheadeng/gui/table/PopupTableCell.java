// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.util.EventObject;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A table cell edited in a popup (a dialog or chooser): editing hands the cell's value to the
 * popup, and the value it returns is stored; null (cancelled) keeps the old one. The cell shows
 * the value as text.
 */
public class PopupTableCell<T> extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
   private static final long serialVersionUID = 1L;

   private final UnaryOperator<T> d_popup;
   private final Function<T, String> d_display;
   private final JLabel d_label = new JLabel();
   private final DefaultTableCellRenderer d_renderer = new DefaultTableCellRenderer();
   private T d_value;

   public PopupTableCell(UnaryOperator<T> popup) {
      this(popup, v -> v == null ? "" : v.toString());
   }

   public PopupTableCell(UnaryOperator<T> popup, Function<T, String> display) {
      d_popup = popup;
      d_display = display;
   }

   @Override
   public boolean isCellEditable(EventObject e) {
      if (e instanceof java.awt.event.MouseEvent)
         return ((java.awt.event.MouseEvent)e).getClickCount() >= 2;
      return true;
   }

   @SuppressWarnings("unchecked")
   @Override
   public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      d_value = (T)value;
      d_label.setText(d_display.apply(d_value));
      SwingUtilities.invokeLater(() -> {
         final T v = d_popup.apply(d_value);
         if (v != null) {
            d_value = v;
            stopCellEditing();
         } else {
            cancelCellEditing();
         }
      });
      return d_label;
   }

   @Override
   public Object getCellEditorValue() {
      return d_value;
   }

   @SuppressWarnings("unchecked")
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                  int row, int column) {
      return d_renderer.getTableCellRendererComponent(table, d_display.apply((T)value), isSelected, hasFocus, row, column);
   }
}
