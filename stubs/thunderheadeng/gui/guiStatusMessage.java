// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.JLabel;

/**
 * The message pane of a status bar.
 */
public class guiStatusMessage extends JLabel {
   private static final long serialVersionUID = 1L;

   public guiStatusMessage() {
      super(" ");
   }

   /** Shows a message; an empty one keeps the line's height. */
   @Override
   public void setText(String text) {
      super.setText(text == null || text.isEmpty() ? " " : text);
   }

   public void clear() {
      setText("");
   }
}
