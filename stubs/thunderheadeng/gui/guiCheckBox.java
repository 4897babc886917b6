// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.Action;
import javax.swing.JCheckBox;

/**
 * A check box that remembers whether the user changed it.
 */
public class guiCheckBox extends JCheckBox implements Modifiable {
   private static final long serialVersionUID = 1L;

   private boolean d_modified = false;

   public guiCheckBox() {
      this("", false);
   }

   public guiCheckBox(String text) {
      this(text, false);
   }

   public guiCheckBox(String text, boolean selected) {
      super(text, selected);
      addActionListener(e -> d_modified = true);
   }

   public guiCheckBox(Action a) {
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
