// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * A component listener that ignores every event; subclasses override those they need.
 */
public abstract class AbstractComponentListener implements ComponentListener {
   @Override
   public void componentResized(ComponentEvent e) {
   }

   @Override
   public void componentMoved(ComponentEvent e) {
   }

   @Override
   public void componentShown(ComponentEvent e) {
   }

   @Override
   public void componentHidden(ComponentEvent e) {
   }
}
