/*
 * Combo model listing the active floor's geometry groups for choosing the working group. Its item
 * list puts an "Add New..." entry and a separator ahead of the nodes from the base model, and
 * picking that entry runs a new-group operation instead of selecting it. It observes the data's
 * events. On each update it refreshes from the base model, and when the active floor or a floor's
 * working group has changed it reselects the active floor's working group. A list data listener
 * turns selection changes into working-group operations and is detached while update runs.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataListener;

import merlin.Intl;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.gui.NodeComboModel;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

class SelectionEditorPanel$EgressNodeComboModel extends NodeComboModel<GeomComposite> {
   private static final long serialVersionUID = -5915100069213541260L;

   /**
    * Compared by identity in setSelectedItem, so this exact instance must be the one placed in the
    * item list.
    */
   private static final String NEW_GROUP_ITEM = Intl.intl("<Add New...>");
   
   private final MerlinData d_data;
   private final ListDataListener d_listener;
   
   public SelectionEditorPanel$EgressNodeComboModel(MerlinData data) {
      super(data, GeomComposite.class, new SelectionEditorPanel$EgressNodeComboModel$RootFinder());
      d_data = data;
      d_listener = new SelectionEditorPanel$EgressNodeComboModel$1(this);
      
      // Registers this model as an observer, so update receives the data's change events.
      data.getEvents().addObserver(this);
   }
   
   @Override
   protected Collection<?> getObjects() {
      Collection<?> objs = super.getObjects();
      
      // Two slots beyond the base objects, for the new-group entry and the separator.
      List<Object> ret = new ArrayList<>(objs.size() + 2);
      ret.add(NEW_GROUP_ITEM);
      ret.add(new JSeparator(SwingConstants.HORIZONTAL));
      ret.addAll(objs);
      
      return ret;
   }

   @Override
   public void setSelectedItem(Object anObject) {
      // Any other value, the separator included, goes to the base selection.
      if (anObject == NEW_GROUP_ITEM) {
         AMerlinOp op = new SelectionEditorPanel$EgressNodeComboModel$2(this);
         UIHook.run(null, "SelectionEditorPanel.EgressNodeComboModel.setSelectedItem", op, 20);
      } else {
         super.setSelectedItem(anObject);
      }
   }

   @Override
   public void update(Events events) {
      // Detached first, so selection changes made by the refresh and the reselection below are not
      // reported back as choices that would start another working-group operation.
      removeListDataListener(d_listener);
      super.update(events);
      
      boolean wgChanged = false;
      
      // Either an active-floor change on a floor composite or a working-group change on a floor
      // triggers reselection; each loop stops at its first matching channel.
      for (EventChannel chan : events.getAffectedChannels(FloorComposite.class)) {
         if (chan.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED)) {
            wgChanged = true;
            break;
         }
      }
      
      for (EventChannel chan : events.getAffectedChannels(Floor.class)) {
         if (chan.hasChangedObjs(Floor.WORKING_GROUP)) {
            wgChanged = true;
            break;
         }
      }
      
      if (wgChanged) {
         setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
      }
      
      addListDataListener(d_listener);
   }
}
