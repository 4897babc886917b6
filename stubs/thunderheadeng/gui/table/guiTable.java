// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * A table with typed cell editors, per-column editability, paste from the clipboard (Ctrl+V)
 * and help to point the user at an invalid cell.
 */
public class guiTable extends JTable implements Modifiable {
   private static final long serialVersionUID = 1L;

   /** Parses the text of a cell. */
   @FunctionalInterface
   public interface IParser {
      Object parse(String text) throws ParseException;
   }

   /**
    * A cell editor that parses the typed text with a parser, refuses a value failing a filter,
    * and takes empty text as null when allowed.
    */
   public static class ParsingEditor extends DefaultCellEditor {
      private static final long serialVersionUID = 1L;

      private final IParser d_parser;
      private final Function<Object, String> d_formatter;
      private final Predicate<Object> d_filter;
      private final boolean d_nullAllowed;
      private Object d_value;

      @SuppressWarnings("unchecked")
      public ParsingEditor(IParser parser, Function<?, String> formatter, Predicate<?> filter, boolean nullAllowed) {
         super(new JTextField());
         d_parser = parser;
         d_formatter = (Function<Object, String>)formatter;
         d_filter = (Predicate<Object>)filter;
         d_nullAllowed = nullAllowed;
         setClickCountToStart(2);
      }

      @Override
      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
         final JTextField f = (JTextField)super.getTableCellEditorComponent(table, value, isSelected, row, column);
         f.setText(value == null ? "" : d_formatter.apply(value));
         f.setBorder(new LineBorder(java.awt.Color.black));
         return f;
      }

      /** Parses text as this editor does; throws when it is not valid. */
      public Object parse(String text) throws ParseException {
         if (text == null || text.trim().isEmpty()) {
            if (d_nullAllowed)
               return null;
            throw new ParseException("A value is required", 0);
         }
         final Object v = d_parser.parse(text.trim());
         if (v != null && d_filter != null && !d_filter.test(v))
            throw new ParseException(String.valueOf(d_filter), 0);
         return v;
      }

      @Override
      public boolean stopCellEditing() {
         try {
            d_value = parse(((JTextField)getComponent()).getText());
         } catch (ParseException | RuntimeException e) {
            ((JComponent)getComponent()).setBorder(new LineBorder(java.awt.Color.red));
            Toolkit.getDefaultToolkit().beep();
            return false;
         }
         return super.stopCellEditing();
      }

      @Override
      public Object getCellEditorValue() {
         return d_value;
      }
   }

   /** Edits {@link UnitDouble}s in a unit, optionally limited to a range. */
   public static class UnitDoubleEditor extends ParsingEditor {
      private static final long serialVersionUID = 1L;

      private final Unit<?> d_unit;

      public UnitDoubleEditor(Unit<?> unit) {
         this(unit, (Predicate<? super UnitDouble>)null, true);
      }

      public UnitDoubleEditor(Unit<?> unit, UnitDoubleVR range, boolean nullAllowed) {
         this(unit, range == null ? null : rangeFilter(range), nullAllowed);
      }

      public UnitDoubleEditor(Unit<?> unit, Predicate<? super UnitDouble> filter, boolean nullAllowed) {
         this(new UnitDoubleFormat(unit), unit, filter, nullAllowed);
      }

      private UnitDoubleEditor(UnitDoubleFormat fmt, Unit<?> unit, Predicate<? super UnitDouble> filter, boolean nullAllowed) {
         super(fmt::parseObject, v -> fmt.formatValue(v), filter, nullAllowed);
         d_unit = unit;
      }

      public Unit<?> getUnit() {
         return d_unit;
      }

      private static Predicate<UnitDouble> rangeFilter(UnitDoubleVR range) {
         return new Predicate<UnitDouble>() {
            @Override
            public boolean test(UnitDouble v) {
               return range.isValid(v);
            }

            @Override
            public String toString() {
               return String.valueOf(range);
            }
         };
      }
   }

   /** Shows values through a function. */
   public static class FormattedRenderer extends DefaultTableCellRenderer {
      private static final long serialVersionUID = 1L;

      private final Function<Object, String> d_format;

      @SuppressWarnings("unchecked")
      public <T> FormattedRenderer(Function<T, String> format) {
         d_format = (Function<Object, String>)format;
      }

      @Override
      protected void setValue(Object value) {
         setText(value == null ? "" : d_format.apply(value));
      }
   }

   /** Shows {@link UnitDouble}s in a unit (or in their own unit). */
   public static class UnitDoubleRenderer extends DefaultTableCellRenderer {
      private static final long serialVersionUID = 1L;

      private final UnitDoubleFormat d_format;

      public UnitDoubleRenderer() {
         this(null);
      }

      public UnitDoubleRenderer(Unit<?> unit) {
         d_format = unit == null ? null : new UnitDoubleFormat(unit);
         setHorizontalAlignment(RIGHT);
      }

      @Override
      protected void setValue(Object value) {
         if (!(value instanceof UnitDouble))
            setText(value == null ? "" : value.toString());
         else if (d_format != null)
            setText(d_format.formatValue(value));
         else
            setText(new UnitDoubleFormat(((UnitDouble)value).getUnit()).formatValue(value));
      }
   }

   /**
    * Pastes tab- and line-separated text from the clipboard into a table, starting at the
    * selected cell; rows are added to a {@link DefaultTableModel} as needed.
    */
   public static class PasteAction extends AbstractAction {
      private static final long serialVersionUID = 1L;

      public PasteAction() {
         super("Paste");
      }

      @Override
      public void actionPerformed(ActionEvent e) {
         if (e.getSource() instanceof guiTable)
            tryPaste((guiTable)e.getSource());
      }

      protected void tryPaste(guiTable table) {
         final String text;
         try {
            text = (String)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
         } catch (Exception ex) {
            Toolkit.getDefaultToolkit().beep();
            return;
         }
         if (table.isEditing())
            table.getCellEditor().cancelCellEditing();
         final int row0 = Math.max(0, table.getSelectedRow());
         final int col0 = Math.max(0, table.getSelectedColumn());
         final String[] lines = text.split("\r?\n");
         final TableModel m = table.getModel();
         for (int i = 0; i < lines.length; i++) {
            final int row = row0 + i;
            if (row >= m.getRowCount()) {
               if (m instanceof DefaultTableModel)
                  ((DefaultTableModel)m).addRow(new Object[m.getColumnCount()]);
               else
                  break;
            }
            final String[] cells = lines[i].split("\t", -1);
            for (int j = 0; j < cells.length; j++) {
               final int viewCol = col0 + j;
               if (viewCol >= table.getColumnCount())
                  break;
               final int col = table.convertColumnIndexToModel(viewCol);
               if (!m.isCellEditable(row, col))
                  continue;
               try {
                  m.setValueAt(table.parseCell(cells[j], row, viewCol), row, col);
               } catch (ParseException ex) {
                  table.flagInvalidCell(row, viewCol, true, true, "Cannot paste \"" + cells[j] + "\": " + ex.getMessage());
                  return;
               }
            }
         }
         table.setModified(true);
      }
   }

   /** An editor of numbers of a class (Integer, Double...), optionally limited. */
   public static <T extends Number> TableCellEditor newNumberEditor(Class<T> type, Predicate<? super T> filter, boolean nullAllowed) {
      final IParser p = s -> {
         try {
            if (type == Integer.class)
               return Integer.valueOf(s);
            if (type == Long.class)
               return Long.valueOf(s);
            if (type == Float.class)
               return Float.valueOf(s);
            return Double.valueOf(s);
         } catch (NumberFormatException e) {
            throw new ParseException("Not a number: " + s, 0);
         }
      };
      return new ParsingEditor(p, String::valueOf, filter, nullAllowed);
   }

   private boolean d_modified = false;
   private boolean d_nullAllowed = true;

   /**
    * @param model the model
    * @param visibleRows rows the viewport shows when the table is in a scroll pane; 0 for the
    *        default
    */
   public guiTable(TableModel model, int visibleRows) {
      super(model);
      setSurrendersFocusOnKeystroke(true);
      putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
      setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());
      setDefaultEditor(Integer.class, newNumberEditor(Integer.class, null, true));
      setDefaultEditor(Double.class, newNumberEditor(Double.class, null, true));
      if (visibleRows > 0)
         setPreferredScrollableViewportSize(new Dimension(getPreferredScrollableViewportSize().width,
                                                          visibleRows * getRowHeight()));
      model.addTableModelListener(e -> d_modified = true);
      setPasteAction(new PasteAction());
   }

   /** A table of few or no rows still asks for four, so a viewport sized from it shows rows to type in. */
   @Override
   public Dimension getPreferredSize() {
      final Dimension d = super.getPreferredSize();
      d.height = Math.max(d.height, 4 * getRowHeight());
      return d;
   }

   /** Makes Ctrl+V run the action. */
   public void setPasteAction(PasteAction action) {
      final KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
      getInputMap(WHEN_FOCUSED).put(ks, "paste");
      getActionMap().put("paste", new AbstractAction() {
         private static final long serialVersionUID = 1L;

         @Override
         public void actionPerformed(ActionEvent e) {
            action.actionPerformed(new ActionEvent(guiTable.this, e.getID(), e.getActionCommand()));
         }
      });
   }

   /** Parses text as the cell's editor would. */
   Object parseCell(String text, int row, int viewCol) throws ParseException {
      final TableCellEditor ed = getCellEditor(row, viewCol);
      if (ed instanceof ParsingEditor)
         return ((ParsingEditor)ed).parse(text);
      final Class<?> c = getColumnClass(viewCol);
      if (text.trim().isEmpty())
         return null;
      try {
         if (c == Integer.class)
            return Integer.valueOf(text.trim());
         if (c == Double.class)
            return Double.valueOf(text.trim());
         if (c == Boolean.class)
            return Boolean.valueOf(text.trim());
      } catch (NumberFormatException e) {
         throw new ParseException("Not a number: " + text, 0);
      }
      return text;
   }

   /** Whether empty cells count as valid. */
   public void setNullValuesAllowed(boolean allowed) {
      d_nullAllowed = allowed;
   }

   public boolean isNullValuesAllowed() {
      return d_nullAllowed;
   }

   public void setColumnEditable(int col, boolean editable) {
      if (getModel() instanceof guiDefaultTableModel)
         ((guiDefaultTableModel)getModel()).setColumnEditable(col, editable);
   }

   /** Removes every row of a {@link DefaultTableModel}. */
   public void clearRows() {
      if (isEditing())
         getCellEditor().cancelCellEditing();
      if (getModel() instanceof DefaultTableModel)
         ((DefaultTableModel)getModel()).setRowCount(0);
   }

   /** Lets the cells of a column be chosen from the options. */
   public void setColumnOptions(int col, List<?> options) {
      final JComboBox<Object> cb = new JComboBox<>(options.toArray());
      getColumnModel().getColumn(col).setCellEditor(new DefaultCellEditor(cb));
   }

   /** Shows and parses the cells of a column with the given functions. */
   public <T> void setColumnToFormattedNumber(int col, Function<T, String> format, IParser parser) {
      final TableColumn c = getColumnModel().getColumn(col);
      c.setCellEditor(new ParsingEditor(parser, format, null, d_nullAllowed));
      c.setCellRenderer(new FormattedRenderer(format));
   }

   /** Fires a property change of that name on this table whenever the model changes. */
   public void addValueChangedListener(String property) {
      getModel().addTableModelListener(e -> firePropertyChange(property, null, getModel()));
   }

   /**
    * Points the user at an invalid cell: selects it (when asked) and shows the message (when
    * asked).
    */
   public void flagInvalidCell(int row, int col, boolean showError, boolean select, String msg) {
      if (select || showError) {
         setRowSelectionInterval(row, row);
         setColumnSelectionInterval(col, col);
         scrollRectToVisible(getCellRect(row, col, true));
         requestFocusInWindow();
      }
      if (showError)
         JOptionPane.showMessageDialog(this, String.format("Row %d, column %d:%n%s", row + 1, col + 1, msg),
                                       "Invalid Value", JOptionPane.WARNING_MESSAGE);
   }

   /** Fits the columns to their header and contents, up to the total width given. */
   public void autoSizeColumns(int maxWidth) {
      int total = 0;
      for (int c = 0; c < getColumnCount(); c++) {
         final TableColumn col = getColumnModel().getColumn(c);
         TableCellRenderer hr = col.getHeaderRenderer();
         if (hr == null && getTableHeader() != null)
            hr = getTableHeader().getDefaultRenderer();
         int w = hr == null ? 50
                            : hr.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
         for (int r = 0; r < Math.min(getRowCount(), 200); r++)
            w = Math.max(w, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width);
         w += 2 * getIntercellSpacing().width + 8;
         col.setPreferredWidth(w);
         total += w;
      }
      setPreferredScrollableViewportSize(new Dimension(Math.min(total, maxWidth),
                                                       getPreferredScrollableViewportSize().height));
   }

   public void autoSizeColumns() {
      autoSizeColumns(Integer.MAX_VALUE);
   }

   @Override
   public boolean isModified() {
      return d_modified;
   }

   @Override
   public void setModified(boolean modified) {
      d_modified = modified;
   }
}
