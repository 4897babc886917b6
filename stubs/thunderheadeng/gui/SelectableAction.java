// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action with a selected state (a check box or radio item). Buttons built from it report
 * their selection through {@link #itemStateChanged(ItemEvent)}; a change calls
 * {@link #stateChanged()}.
 */
public abstract class SelectableAction extends guiAction implements ItemListener {
   private static final long serialVersionUID = 1L;

   public SelectableAction(String name, boolean selected) {
      this(name, selected, null, null);
   }

   public SelectableAction(String name, boolean selected, Icon icon) {
      this(name, selected, icon, null);
   }

   public SelectableAction(String name, boolean selected, Icon icon, ActionListener handler) {
      super(name, icon, handler);
      putValue(Action.SELECTED_KEY, selected);
   }

   public boolean isSelected() {
      return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
   }

   /** Sets the state; buttons built from this action follow it. */
   public void setSelected(boolean selected) {
      if (selected == isSelected())
         return;
      putValue(Action.SELECTED_KEY, selected);
      stateChanged();
   }

   @Override
   public void itemStateChanged(ItemEvent e) {
      setSelected(e.getStateChange() == ItemEvent.SELECTED);
   }

   /** Called after the selected state changed. */
   protected void stateChanged() {
   }
}
