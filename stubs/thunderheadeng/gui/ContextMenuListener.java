// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows the context menu of a {@link ContextMenuModel} on the platform's popup trigger.
 */
public class ContextMenuListener extends MouseAdapter {
   private final ContextMenuModel d_model;

   public ContextMenuListener(ContextMenuModel model) {
      d_model = model;
   }

   @Override
   public void mousePressed(MouseEvent e) {
      maybeShow(e);
   }

   @Override
   public void mouseReleased(MouseEvent e) {
      maybeShow(e);
   }

   private void maybeShow(MouseEvent e) {
      if (!e.isPopupTrigger())
         return;
      final JPopupMenu m = d_model.getContextMenu(e);
      if (m != null && e.getSource() instanceof Component)
         m.show((Component)e.getSource(), e.getX(), e.getY());
   }
}
