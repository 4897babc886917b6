// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.JSeparator;

/**
 * A horizontal separator line.
 */
public class guiSeparator extends JSeparator {
   private static final long serialVersionUID = 1L;

   public guiSeparator() {
      super(HORIZONTAL);
   }

   public guiSeparator(int orientation) {
      super(orientation);
   }
}
