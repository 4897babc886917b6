/*
 * Floor filter for the priority chooser that accepts a floor only when it is in the servable-floor
 * set given at construction.
 */
package merlin.mv.gui;

import java.util.Set;
import java.util.function.Predicate;

import merlin.data.egress.Floor;

class SelectionEditorPanel$ElevatorPriorityConn$2 implements Predicate<Floor> {

    final Set d_availFloors;

    SelectionEditorPanel$ElevatorPriorityConn$2(SelectionEditorPanel$ElevatorPriorityConn conn, Set availFloors) {
        d_availFloors = availFloors;
    }

    @Override
    public boolean test(Floor f) { return d_availFloors.contains(f); }
}
