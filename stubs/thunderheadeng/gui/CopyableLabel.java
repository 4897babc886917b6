// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A label whose text can be selected and copied.
 */
public class CopyableLabel extends JTextField {
   private static final long serialVersionUID = 1L;

   public CopyableLabel(String text) {
      super(text);
      setEditable(false);
      setBorder(null);
      setOpaque(false);
      setFont(UIManager.getFont("Label.font"));
   }
}
