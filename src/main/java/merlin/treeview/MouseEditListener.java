/*
 * Runs the first enabled double-click action when the left button is double-clicked on a node that
 * is already selected.
 */
package merlin.treeview;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

import merlin.actions.UIHook;

/** Initiates a hook corresponding to the double click event, if any is available. */
class MouseEditListener extends MouseAdapter {
  
    MouseEditListener(TreeView treeView) {
        super();
        this.treeView = treeView;
    }
  
    final TreeView treeView;

    @Override
    public void mouseClicked(MouseEvent source) {
        if (source.getButton() != MouseEvent.BUTTON1) return;
        if (  source.getClickCount() != 2 ) { return; }
    
        TreePath pth = treeView.getPathForLocation(source.getX(), source.getY());
        if (pth == null) { return; }
        // The path must already be selected and the click point must lie inside its bounds;
        // otherwise nothing runs.
        if (treeView.getSelectionModel().isPathSelected(pth)) {
            Rectangle pthBnds = treeView.getPathBounds(pth);
            if (pthBnds.contains(source.getPoint())) {
                // The order of s_doubleClickActions sets priority: only the first enabled hook
                // runs, and the rest are ignored even if also enabled.
                for (UIHook act : TreeView.s_doubleClickActions) {
                    if (act.isEnabled()) {
                        act.run(source.getComponent());
                        return;
                    }
                }
            }
        }
    }
}
