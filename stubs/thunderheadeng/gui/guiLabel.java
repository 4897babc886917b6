// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A plain label.
 */
public class guiLabel extends JLabel {
   private static final long serialVersionUID = 1L;

   public guiLabel() {
      super();
   }

   public guiLabel(String text) {
      super(text);
   }

   public guiLabel(Icon icon) {
      super(icon);
   }

   public guiLabel(String text, int horizontalAlignment) {
      super(text, horizontalAlignment);
   }

   public guiLabel(String text, Icon icon, int horizontalAlignment) {
      super(text, icon, horizontalAlignment);
   }
}
