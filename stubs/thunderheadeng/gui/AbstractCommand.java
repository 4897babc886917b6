// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action whose work is {@link #execute()}.
 */
public abstract class AbstractCommand extends AbstractAction {
   private static final long serialVersionUID = 1L;

   protected AbstractCommand() {
      super();
   }

   protected AbstractCommand(String name) {
      super(name);
   }

   protected AbstractCommand(String name, Icon icon) {
      super(name, icon);
   }

   /** Does the command. */
   public abstract void execute();

   @Override
   public void actionPerformed(ActionEvent e) {
      execute();
   }
}
