// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * Small Swing helpers.
 */
public class Utils {
   private Utils() {
   }

   /** Makes the buttons of a tool bar not take the keyboard focus when clicked. */
   public static void noToolBarFocus(JToolBar toolbar) {
      toolbar.setFocusable(false);
      for (Component c : toolbar.getComponents()) {
         c.setFocusable(false);
         if (c instanceof JComponent)
            ((JComponent)c).setRequestFocusEnabled(false);
      }
   }
}
