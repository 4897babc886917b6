/*
 * Elevator section for the initial floor, the call distance and the double-deck flag. The
 * initial-floor combo uses a floor connection that limits it to floors every selected elevator can
 * serve. Because it is not a discharge connection, it sets the property directly. The
 * call-distance field is passed to that connection so both share one width. The double-deck flag
 * uses a multi-state check box with an override.
 */
package merlin.mv.gui;

import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.DoubleVR;

/**
 * Various configuration parameters for the elevator.<br>
 */
class SelectionEditorPanel$ElevatorExtraPnl extends SelectionEditorPanel$ElevatorPnl {
   private static final long serialVersionUID = 6230900399034401889L;

   public SelectionEditorPanel$ElevatorExtraPnl() {
      BasicFloorComboBox initFloor = new BasicFloorComboBox(MerlinApp.getApp().getData());
      // Accepts values bounded below by 0.0.
      MerlinUDF callDist = new MerlinUDF(0, DoubleVR.above(0.0, true));
      addConnection(new SelectionEditorPanel$ElevatorFloorConn(new CompElementActions.DefProp<>(Elevator.PROP_INIT_FLOOR), initFloor, false, callDist));
      addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_CALL_DISTANCE), callDist));
      
      guiUtil.ScenarioComp sc = SelectionEditorPanel.checkBoxOverride(this, Elevator.PROP_DOUBLE_DECK, false);
      // sc.comp is the check box inside the override component; the connection drives that box,
      // while the last row adds the whole sc.
      addConnection(new SelectionEditorPanel$BoolPropConnection(new CompElementActions.DefProp(Elevator.PROP_DOUBLE_DECK), (guiMultiStateCheckBox)sc.comp));
      
      GridBagHelper gbl = new GridBagHelper(this);
      gbl.rowSpace = 1;
      gbl.addRow(new Object[] {SelectionEditorPanel.lblOverride(this, Elevator.PROP_INIT_FLOOR), initFloor});
      gbl.addRow(new Object[] {SelectionEditorPanel.lblOverride(this, Elevator.PROP_CALL_DISTANCE), callDist});
      gbl.addRow(new Object[] {sc});
   }
}
