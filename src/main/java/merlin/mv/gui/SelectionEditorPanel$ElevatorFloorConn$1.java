/*
 * Floor filter holding the floors that all selected elevators can serve; a floor passes only when
 * the set contains it.
 */
package merlin.mv.gui;

import java.util.Set;
import java.util.function.Predicate;

import merlin.data.egress.Floor;

class SelectionEditorPanel$ElevatorFloorConn$1 implements Predicate<Floor> {
   final Set availFloors;

   SelectionEditorPanel$ElevatorFloorConn$1(SelectionEditorPanel$ElevatorFloorConn elevatorFloorConn, Set availFloors) {
      this.availFloors = availFloors;
   }

   @Override
   public boolean test(Floor floor) {
      return availFloors.contains(floor);
   }
}
