/*
 * Registers itself on the tree in its constructor and, while enabled, scrolls the new lead
 * selection path into view whenever paths are added to the selection.
 */
package merlin.treeview;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import thunderheadeng.gui.IDnDTreeModel;

/**
* A simple helper class that scrolls the selected objects into view.
*/
class SelectionScroller implements TreeSelectionListener {
    private final JTree d_tree;
    private final IDnDTreeModel d_model;
    private boolean d_enable;
  
  
    public SelectionScroller(JTree tree, IDnDTreeModel model) {
        d_tree = tree;
        d_model = model;
        d_tree.addTreeSelectionListener(this);
        // Starts disabled; AutoExpandAction turns it on.
        d_enable = false;
    }
    
    
    public boolean isEnabled() { return d_enable; }
  
    public void setEnabled(boolean enable) { d_enable = enable; }



    @Override
    public void valueChanged(TreeSelectionEvent evt) {
        // No scrolling while the model reports a drag in progress, and none for events that only
        // remove paths.
        if (d_enable && evt.isAddedPath() && !d_model.isDragging()) {
            d_tree.scrollPathToVisible(evt.getNewLeadSelectionPath());
        }
    }


}
