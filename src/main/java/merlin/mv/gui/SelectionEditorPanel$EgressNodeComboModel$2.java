/*
 * Operation behind the "Add New..." combo entry: it adds a new group on the active floor, passing
 * that floor both as the one-item floor list and again as the last argument.
 */
package merlin.mv.gui;

import java.util.Arrays;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.NewGroup;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

class SelectionEditorPanel$EgressNodeComboModel$2 extends AMerlinOp {
   SelectionEditorPanel$EgressNodeComboModel$2(SelectionEditorPanel$EgressNodeComboModel egressNodeComboModel) {
   }

   @Override
   public void run(MerlinApp app, MerlinData data) {
      Floor floor = data.floors.getActive();
      
      NewGroup.addNewGroup(MerlinApp.getApp(), data, Arrays.asList(floor), floor);
   }
}
