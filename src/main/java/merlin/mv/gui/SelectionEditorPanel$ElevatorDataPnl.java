/*
 * Elevator section with three labelled numeric fields for nominal load, door open delay and door
 * close delay. Each field is tied to its elevator property through a unit-aware connection
 * registered with the base panel. The rows are laid out in a grid directly on this panel.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.egress.elevators.Elevator;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$ElevatorDataPnl extends SelectionEditorPanel$ElevatorPnl {
   private static final long serialVersionUID = 8065547898578052044L;

   public SelectionEditorPanel$ElevatorDataPnl() {
      MerlinUDF nominalLoad = new MerlinUDF(9);
      // Each connection is registered before layout, so the base panel's bind, update and commit
      // reach it.
      addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_NOMINAL_LOAD), nominalLoad));
      
      MerlinUDF openDelay = new MerlinUDF(1);
      addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_OPEN_DELAY), openDelay));
      
      MerlinUDF closeDelay = new MerlinUDF(1);
      addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_CLOSE_DELAY), closeDelay));

      GridBagHelper gbl = new GridBagHelper(this);
      gbl.rowSpace = 1;
      gbl.addRow(new Object[] {SelectionEditorPanel.lblOverride(this, Elevator.PROP_NOMINAL_LOAD), nominalLoad});
      gbl.addRow(new Object[] {SelectionEditorPanel.lblOverride(this, Elevator.PROP_OPEN_DELAY), openDelay});
      gbl.addRow(new Object[] {SelectionEditorPanel.lblOverride(this, Elevator.PROP_CLOSE_DELAY), closeDelay});
   }
}
