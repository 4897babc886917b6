// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action with a name, an optional icon and an optional handler run when it is performed.
 */
public class guiAction extends AbstractAction {
   private static final long serialVersionUID = 1L;

   private final ActionListener d_handler;

   public guiAction(String name) {
      this(name, null, null);
   }

   public guiAction(String name, Icon icon) {
      this(name, icon, null);
   }

   public guiAction(String name, ActionListener handler) {
      this(name, null, handler);
   }

   public guiAction(String name, Icon icon, ActionListener handler) {
      super(name, icon);
      d_handler = handler;
   }

   public String getName() {
      return (String)getValue(NAME);
   }

   public void setName(String name) {
      putValue(NAME, name);
   }

   public void setToolTip(String tip) {
      putValue(SHORT_DESCRIPTION, tip);
   }

   public void setIcon(Icon icon) {
      putValue(SMALL_ICON, icon);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      if (d_handler != null)
         d_handler.actionPerformed(e);
   }
}
