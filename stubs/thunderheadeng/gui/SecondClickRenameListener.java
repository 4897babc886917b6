// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

/**
 * Starts renaming a tree node when an already selected node is clicked again (slowly, not a
 * double click).
 */
public class SecondClickRenameListener extends MouseAdapter {
   protected final JTree d_tree;
   private TreePath d_lastPath = null;
   private int d_lastButton = MouseEvent.NOBUTTON;
   private Timer d_timer = null;

   public SecondClickRenameListener(JTree tree) {
      d_tree = tree;
   }

   /** Whether this click starts renaming: a single left click on the node already selected. */
   protected boolean canRename(MouseEvent source, int button, TreePath lastPth, TreePath pth) {
      return lastPth != null && lastPth.equals(pth) && button == source.getButton() && source.getButton() == MouseEvent.BUTTON1
            && source.getClickCount() == 1 && d_tree.getSelectionModel().isPathSelected(lastPth);
   }

   /** The action that renames the node, or null when it cannot be renamed. */
   protected Action getRenameAction(TreePath pth) {
      return null;
   }

   @Override
   public void mousePressed(MouseEvent e) {
      if (d_timer != null) {
         d_timer.stop();
         d_timer = null;
      }
      final TreePath pth = d_tree.getPathForLocation(e.getX(), e.getY());
      final TreePath last = d_lastPath;
      final int lastButton = d_lastButton;
      d_lastPath = pth;
      d_lastButton = e.getButton();
      if (pth == null || !canRename(e, lastButton, last, pth))
         return;
      final Action a = getRenameAction(pth);
      if (a == null)
         return;
      final Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
      d_timer = new Timer(interval instanceof Integer ? (Integer)interval : 500,
                          ev -> a.actionPerformed(new ActionEvent(d_tree, ActionEvent.ACTION_PERFORMED, "rename")));
      d_timer.setRepeats(false);
      d_timer.start();
   }
}
