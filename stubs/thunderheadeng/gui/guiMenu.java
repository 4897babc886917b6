// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.JMenu;

/**
 * A menu whose title marks its mnemonic with '&amp;' ("&amp;View" is View with V).
 */
public class guiMenu extends JMenu {
   private static final long serialVersionUID = 1L;

   public guiMenu(String title) {
      super();
      final int i = title.indexOf('&');
      if (i >= 0 && i + 1 < title.length()) {
         setText(title.substring(0, i) + title.substring(i + 1));
         setMnemonic(Character.toUpperCase(title.charAt(i + 1)));
      } else {
         setText(title);
      }
   }
}
