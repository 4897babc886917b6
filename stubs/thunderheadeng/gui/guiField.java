// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.JTextField;

/**
 * A text field used to show a value (often read-only).
 */
public class guiField extends JTextField {
   private static final long serialVersionUID = 1L;

   public guiField() {
      super();
   }

   public guiField(String text) {
      super(text);
   }

   public guiField(int columns) {
      super(columns);
   }
}
