// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.JButton;

/**
 * A button that runs a command.
 */
public class CmdButton extends JButton {
   private static final long serialVersionUID = 1L;

   private final AbstractCommand d_cmd;

   public CmdButton(AbstractCommand cmd) {
      super(cmd);
      d_cmd = cmd;
   }

   public AbstractCommand getCommand() {
      return d_cmd;
   }
}
