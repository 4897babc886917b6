// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Gives the context menu for a mouse event, or null.
 */
public interface ContextMenuModel {
   JPopupMenu getContextMenu(MouseEvent e);
}
