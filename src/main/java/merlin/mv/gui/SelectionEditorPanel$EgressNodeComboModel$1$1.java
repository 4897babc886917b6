/*
 * Operation run when the working-group combo's contents change. Under a write lock it reads the
 * selected node from the event's combo model and makes it the active floor's working group,
 * wrapped in one undo step.
 */
package merlin.mv.gui;

import javax.swing.event.ListDataEvent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SetWorkingGroup;
import merlin.actions.Undo;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.gui.NodeComboModel;

class SelectionEditorPanel$EgressNodeComboModel$1$1 extends AMerlinOp {
   final ListDataEvent event;

   SelectionEditorPanel$EgressNodeComboModel$1$1(SelectionEditorPanel$EgressNodeComboModel$1 outer, ListDataEvent evt) {
      this.event = evt;
   }

   @Override
   public void run(MerlinApp app, MerlinData data) {
      try (MerlinData.WriteLock wl = data.lockWrite()) {
         Undo.begin(Intl.intl("Change Working Group"));
         // The event source must be a NodeComboModel and its selected node a GeomComposite,
         // otherwise these casts throw.
         NodeComboModel<?> model = (NodeComboModel<?>)event.getSource();
         GeomComposite group = (GeomComposite)model.getSelectedNode();
         SetWorkingGroup.setWorkingGroup(data, data.activeFloor(), group);
         Undo.end(data);
      }
   }
}
