// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import thunderheadeng.gui.format.StringFormat;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * A dialog that asks for one value with a message and a field; OK only with a valid entry.
 */
public class guiInputDlg extends guiDialog {
   private static final long serialVersionUID = 1L;

   private final guiFormattedFld<?> d_field;

   /**
    * @param field the field that edits the value
    * @param initial the value to start with
    * @param type the class of the value
    */
   public <T> guiInputDlg(Window owner, String title, String msg, guiFormattedFld<T> field, Object initial, Class<T> type) {
      super(owner, title, OK | CANCEL);
      d_field = field;
      field.setValue(initial);
      if (field.getColumns() < 10)
         field.setColumns(10);
      final GridBagHelper h = new GridBagHelper(getDialogPane());
      h.addRow(new guiLabel(msg), 0);
      h.addRow(field, 1.0, 0);
      h.finalizeRows();
      SwingUtilities.invokeLater(() -> {
         field.requestFocusInWindow();
         field.selectAll();
      });
   }

   /** Asks for a value of a class: Integer, Double or String, limited by a range. */
   @SuppressWarnings("unchecked")
   public <T> guiInputDlg(Window owner, String title, String msg, T initial, Predicate<? super T> range, Class<T> type) {
      this(owner, title, msg, (guiFormattedFld<T>)fieldFor(type, range), initial, type);
   }

   @SuppressWarnings("unchecked")
   private static <T> guiFormattedFld<?> fieldFor(Class<T> type, Predicate<? super T> range) {
      final guiFormattedFld<?> f;
      if (type == Integer.class)
         f = new guiIntField(0);
      else if (type == Double.class)
         f = new guiDoubleField(0.0);
      else
         f = new ValueField<String>(new StringFormat(), "");
      if (range != null)
         ((guiFormattedFld<T>)f).setFilter(range);
      return f;
   }

   /** The entered value (after OK). */
   public Object getValue() {
      return d_field.getValue();
   }

   private static Window window(Component c) {
      return guiUtil.getWindow(c);
   }

   /** Asks for a number; null when cancelled. */
   public static Double getDouble(Component parent, String title, String msg, Predicate<? super Double> range, double initial) {
      final guiInputDlg d = new guiInputDlg(window(parent), title, msg, initial, range, Double.class);
      return d.doModal() == OK ? (Double)d.getValue() : null;
   }

   /** Asks for an integer; null when cancelled. */
   public static Integer getInteger(Component parent, String title, String msg, int initial) {
      final guiInputDlg d = new guiInputDlg(window(parent), title, msg, initial, null, Integer.class);
      return d.doModal() == OK ? (Integer)d.getValue() : null;
   }

   /** Asks for a value with a unit, shown in the initial value's unit; null when cancelled. */
   public static UnitDouble getUnitDouble(Component parent, String title, String msg, UnitDoubleVR range, UnitDouble initial) {
      final guiUnitDoubleField f = new guiUnitDoubleField(initial, range);
      final guiInputDlg d = new guiInputDlg(window(parent), title, msg, f, initial, UnitDouble.class);
      return d.doModal() == OK ? (UnitDouble)d.getValue() : null;
   }
}
