// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * An on/off action, shown as a check box menu item or a toggle button. Performing it takes the
 * state of the button that fired it (or flips the state when fired otherwise) and, when given,
 * hands the new state to a consumer.
 */
public class BooleanAction extends SelectableAction {
   private static final long serialVersionUID = 1L;

   private final Consumer<Boolean> d_onChange;

   public BooleanAction(String name, boolean selected) {
      this(name, selected, null, null);
   }

   public BooleanAction(String name, boolean selected, Icon icon) {
      this(name, selected, icon, null);
   }

   public BooleanAction(String name, boolean selected, Icon icon, Consumer<Boolean> onChange) {
      super(name, selected, icon, null);
      d_onChange = onChange;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      final boolean sel;
      if (e != null && e.getSource() instanceof AbstractButton)
         sel = ((AbstractButton)e.getSource()).isSelected();
      else
         sel = !isSelected();
      setSelected(sel);
      if (d_onChange != null)
         d_onChange.accept(sel);
   }
}
