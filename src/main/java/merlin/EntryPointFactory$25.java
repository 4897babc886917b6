/*
 * Shows an elevator room in bold when it is its parent elevator's discharge room.
 */
package merlin;

import java.awt.Font;

import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;

class EntryPointFactory$25 implements EntryPoint$Getter<ElevatorRoom, Font> {
    @Override
    public Font get(MerlinData data, ElevatorRoom obj) {
        Object parent = data.hierarchy.getParent(obj);
        if (parent instanceof Elevator) {
            if (((Elevator)parent).getDischargeRoom() == obj) {
                return EntryPointFactory.s_bold;
            }
        }
        // Other rooms, including any whose parent is not an Elevator, take the base font from the
        // superclass's entry point.
        EntryPoint ep = EntryPointFactory.get(ElevatorRoom.class.getSuperclass());
        return ep.tvEntryPoint.getBaseFont(data, obj);
    }
}
