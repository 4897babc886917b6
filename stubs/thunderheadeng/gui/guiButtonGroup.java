// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * A button group built from its buttons in one call.
 */
public class guiButtonGroup extends ButtonGroup {
   private static final long serialVersionUID = 1L;

   public guiButtonGroup(AbstractButton... buttons) {
      for (AbstractButton b : buttons)
         add(b);
   }

   /** The buttons of the group, in the order they were added. */
   public Stream<AbstractButton> stream() {
      final List<AbstractButton> l = new ArrayList<>(buttons);
      return l.stream();
   }

   /** The selected button, or null. */
   public AbstractButton getSelected() {
      for (AbstractButton b : buttons)
         if (b.isSelected())
            return b;
      return null;
   }
}
