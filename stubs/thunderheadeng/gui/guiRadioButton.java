// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.Action;
import javax.swing.JRadioButton;

/**
 * A radio button that remembers whether the user changed it.
 */
public class guiRadioButton extends JRadioButton implements Modifiable {
   private static final long serialVersionUID = 1L;

   private boolean d_modified = false;

   public guiRadioButton() {
      this("", false);
   }

   public guiRadioButton(String text) {
      this(text, false);
   }

   public guiRadioButton(String text, boolean selected) {
      super(text, selected);
      addActionListener(e -> d_modified = true);
   }

   public guiRadioButton(Action a) {
      super(a);
      addActionListener(e -> d_modified = true);
   }

   @Override
   public boolean isModified() {
      return d_modified;
   }

   @Override
   public void setModified(boolean modified) {
      d_modified = modified;
   }
}
