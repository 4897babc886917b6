// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Pair;

/**
 * A value editor that chooses one of given values in a combo box, each shown with a label and
 * a tooltip.
 */
public class DiscreteValEditor<T> extends AValEditor<T> {
   private static final long serialVersionUID = 1L;

   private final guiComboBox<T> d_combo;

   @SafeVarargs
   public DiscreteValEditor(Class<T> type, Function<T, Pair<String, String>> labels, T... values) {
      super(type);
      d_combo = new guiComboBox<>(values);
      d_combo.setRenderer(new DefaultListCellRenderer() {
         private static final long serialVersionUID = 1L;

         @SuppressWarnings("unchecked")
         @Override
         public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value != null) {
               final Pair<String, String> p = labels.apply((T)value);
               setText(p.v1);
               setToolTipText(p.v2);
            }
            return this;
         }
      });
      setLayout(new BorderLayout());
      add(d_combo, BorderLayout.CENTER);
      if (values.length > 0)
         setValue(values[0]);
      d_combo.addActionListener(e -> updateValue());
   }

   @Override
   protected void loadValue(T value) {
      d_combo.setSelectedItem(value);
   }

   @Override
   protected T saveValue(Mediator domain) {
      return d_combo.getSelectedItem();
   }

   @Override
   public boolean isLive() {
      return true;
   }

   @Override
   public String formatNonLiveValue() {
      return String.valueOf(d_combo.getSelectedItem());
   }
}
