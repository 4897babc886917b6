// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

import thunderheadeng.util.IResponder;

/**
 * Asks the user a question with a dialog over a component; returns the chosen option.
 */
public class guiResponder implements IResponder<String> {
   private final Component d_parent;

   public guiResponder(Component parent) {
      d_parent = parent;
   }

   @Override
   public String getResponse(String title, String message, String defaultResponse, String[] options) {
      final int r = JOptionPane.showOptionDialog(d_parent, message, title, JOptionPane.DEFAULT_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE, null, options, defaultResponse);
      return r < 0 || options == null || r >= options.length ? defaultResponse : options[r];
   }
}
