/*
 * Reacts to data events by changing which tree nodes are expanded. An import, load or reset fires
 * a structure change from the root, re-expands the floors node and stops there. Otherwise it first
 * expands the parents of newly added objects, then makes newly selected objects visible, where
 * canExpand allows in each case. The auto-expand flag is read and written by the toggle action
 * through the getter and setter.
 */
package merlin.treeview;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

import merlin.EntryPointFactory;
import merlin.actions.importgeom.Import;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

class FriendlyExpansionHack {
  
    /**
     * d_ptv supplies the model that fires events and the tree whose paths get expanded; treeView
     * supplies the data, the model's paths and makeVisible. TreeView passes itself for both.
     */
    private final TreeView d_ptv;
    private MerlinData d_md;
    private final TreeView treeView;

    public FriendlyExpansionHack(TreeView tv, TreeView ptv, MerlinData md) {
        treeView = tv;
        d_ptv = ptv;
        d_md = md;
        d_enableAutoExpand = false;
    }
  
  
    public void setEnableSelectionTracking(boolean enable) {
        d_enableAutoExpand = enable;
    }
  
    public boolean isEnabledSelectionTracking() {
        return d_enableAutoExpand;
    }

  
    public void update(Events eventRecord) {
        Model model = (Model)d_ptv.getModel();
    
        for (EventChannel chan : (Set<EventChannel>) (Set) eventRecord.getAffectedChannels(MerlinData.class)) {
            // A match of any of the three change kinds on any channel ends the update early and
            // skips all per-object handling below.
            if (chan.containsChange(Import.MODEL_IMPORTED)
                || chan.containsChange(MerlinData.MODEL_LOADED)
                || chan.containsChange(MerlinData.MODEL_RESET)) {
                TreePath treePath = model.getPath(model.getRoot());
                model.fireTreeStructureChanged(new TreeModelEvent(this, treePath));
                treeView.expandRootNode(d_md.floors);
                return;
            }
        }
        
        IEventRecord<Object> rec = eventRecord.getEvents(Object.class, MerlinData.class);
        
        // expand parent when adding child.
        SortedSet<TreePath> mustExpand = new TreeSet<>(new DescendentComp());
    
        for (Object o : rec.getAddedObjs()) {
            TVEntryPoint ep = Util.getEP(o);
            // Objects with no tree entry point or no parent are skipped; canExpand is tested on
            // the added child, not on its parent.
            if (ep == null) continue;
            Object parent = ep.getParent(treeView.d_data, o);
      
            if (parent == null) continue;
      
            TreePath treepathParent = treeView.d_model.getPath(parent);
            if (treepathParent != null && canExpand(o)) {
                mustExpand.add(treepathParent);
            }
        }
        
        for (TreePath tp : mustExpand) { d_ptv.expandPath(tp); }
    
    
        for (Object o : rec.getChangedObjs(MerlinData.SELECTION_CHANGED)) {
            if (treeView.d_data.selection.isSelected(o) && canExpand(o)) {
                // An object whose parent is also selected is not revealed on its own.
                if (!Util.objectsParentIsSelected(treeView.d_data, o)) {
                    TreePath treep = treeView.d_model.getPath(o);
                    if (treep == null) { continue; }
                    treeView.makeVisible(treep);
                }
            }
        }
    }
    
    
    /**
     * True whenever auto-expand is on; otherwise only an IMerlinObj whose tree entry point forces
     * auto-expansion qualifies. Because && binds tighter than ||, the instanceof check guards only
     * the forced-expand branch.
     */
    private boolean canExpand(Object obj) {
        return d_enableAutoExpand 
               || obj instanceof IMerlinObj
               && EntryPointFactory.get((IMerlinObj)obj).tvEntryPoint.getForcedAutoexpand(treeView.d_data, (IMerlinObj)obj);
    }
    
    
    
    private boolean d_enableAutoExpand;
}
