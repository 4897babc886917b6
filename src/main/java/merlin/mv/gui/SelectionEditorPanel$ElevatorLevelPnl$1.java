/*
 * Comparator that orders floors by working Z from highest to lowest, by comparing the second
 * floor's value with the first's.
 */
package merlin.mv.gui;

import java.util.Comparator;

import merlin.data.egress.Floor;

class SelectionEditorPanel$ElevatorLevelPnl$1 implements Comparator<Floor> {
   SelectionEditorPanel$ElevatorLevelPnl$1(SelectionEditorPanel$ElevatorLevelPnl elevatorLevelPnl) {
   }

   @Override
   public int compare(Floor o1, Floor o2) {
      // Sort descending.
      return o2.getWorkingZ().compareTo(o1.getWorkingZ());
   }
}
