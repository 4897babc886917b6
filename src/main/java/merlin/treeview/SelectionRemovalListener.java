/*
 * Mouse listener that clears the tree's selection when a press lands on no node.
 */
package merlin.treeview;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SelectionRemovalListener extends MouseAdapter {
  
    SelectionRemovalListener(TreeView treeView) {
        super();
        this.treeView = treeView;
    }
    
    final TreeView treeView;
    
    @Override
    public void mousePressed(MouseEvent source) {
        // Pressing outside of any node clears the selection
        var path = treeView.getExtendedPathForLocation(source.getX(), source.getY());
        // Only a null result from getExtendedPathForLocation counts as a press outside every node.
        if (path == null) treeView.getSelectionModel().clearSelection();
    }
}
