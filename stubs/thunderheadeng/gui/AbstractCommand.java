// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action whose work is {@link #execute()}.
 */
public class AbstractCommand extends AbstractAction {
   private static final long serialVersionUID = 1L;

   public AbstractCommand() {
      super();
   }

   public AbstractCommand(String name) {
      super(name);
   }

   public AbstractCommand(String name, Icon icon) {
      super(name, icon);
   }

   /** With the icon at a class path location (none when empty or missing). */
   public AbstractCommand(String name, String iconPath) {
      super(name, iconPath == null || iconPath.isEmpty() ? null : guiUtil.loadIcon(iconPath));
   }

   /** Does the command; subclasses add their work (this base has none of its own). */
   public void execute() {
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      execute();
   }
}
