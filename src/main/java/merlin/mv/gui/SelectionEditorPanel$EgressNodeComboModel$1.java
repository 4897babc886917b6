/*
 * List listener for the egress group combo that turns each contents change into a working-group
 * operation; interval additions and removals are ignored.
 */
package merlin.mv.gui;

import java.awt.Component;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import merlin.actions.UIHook;

class SelectionEditorPanel$EgressNodeComboModel$1 implements ListDataListener {
   SelectionEditorPanel$EgressNodeComboModel$1(SelectionEditorPanel$EgressNodeComboModel egressNodeComboModel) {
   }

   @Override
   public void contentsChanged(ListDataEvent evt) {
      SelectionEditorPanel$EgressNodeComboModel$1$1 op = new SelectionEditorPanel$EgressNodeComboModel$1$1(this, evt);
      Component parent = UIHook.getComponent(evt);
      // The op is handed to UIHook, with the component found from the event and a key string
      // naming this call site, rather than being run directly.
      UIHook.run(parent, "SelectionEditorPane.EgressNodeComboModel.ListDataListener.contentsChanged", op, 20);
   }

   @Override
   public void intervalAdded(ListDataEvent evt) {
   }

   @Override
   public void intervalRemoved(ListDataEvent evt) {
   }
}
