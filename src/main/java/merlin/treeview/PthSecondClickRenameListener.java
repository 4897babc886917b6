/*
 * Decides when a single left click on an already selected node starts an in-place rename, and
 * builds the rename action for that node.
 */
package merlin.treeview;

import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import merlin.data.IMerlinObj;
import merlin.treeview.actions.BeginRename;

import thunderheadeng.gui.SecondClickRenameListener;

class PthSecondClickRenameListener extends SecondClickRenameListener {
  
    PthSecondClickRenameListener(TreeView treeView, JTree tree) {
        super(tree);
        this.treeView = treeView;
    }
    
    final TreeView treeView;
    
    /**
     * Rename starts only if the previous path was selected, the click lands inside its bounds, the
     * button matches and is the left one, it is a single click on the same path as before, and the
     * event comes from a TreeView.
     */
    protected boolean canRename(MouseEvent source, int button, TreePath lastPth, TreePath pth) {
        return treeView.getSelectionModel().isPathSelected(lastPth)
               && treeView.getPathBounds(lastPth).contains(source.getPoint())
               && button == source.getButton()
               && source.getButton() == MouseEvent.BUTTON1
               && source.getClickCount() == 1
               && lastPth.equals(pth)
               && source.getSource() instanceof TreeView;
    }
    
    
    /**
     * Returns null when the node is not an IMerlinObj, has no entry point, or its entry point
     * refuses renaming. d_tree is cast to TreeView, so the tree given to the constructor must be
     * one.
     */
    protected Action getRenameAction (TreePath pth) {
        BeginRename bn = null;
        var obj = pth.getLastPathComponent();
        if (obj instanceof IMerlinObj) {
            TVEntryPoint ep = merlin.treeview.Util.getEP((IMerlinObj)obj);
            if (ep != null && ep.canRename(treeView.d_data, obj)) {
                bn = new BeginRename((TreeView)d_tree, (IMerlinObj)obj);
            }
        }
        return bn;
    }
    
}
