// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JToolBar;

/**
 * A tool bar with fixed spaces.
 */
public class guiToolBar extends JToolBar {
   private static final long serialVersionUID = 1L;

   public guiToolBar() {
      super();
   }

   public guiToolBar(String name) {
      super(name);
   }

   /** Adds a fixed gap in pixels. */
   public void addSpace(int pixels) {
      add(Box.createRigidArea(new Dimension(pixels, pixels)));
   }
}
