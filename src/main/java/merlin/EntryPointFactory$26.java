package merlin;

import merlin.data.MerlinData;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;

import thunderheadeng.util.theUtil;

class EntryPointFactory$26 implements EntryPoint$Getter<ElevatorDoor, ElevatorDoor> {
    @Override
    public ElevatorDoor get(MerlinData data, ElevatorDoor obj) {
        // Get the corresponding version of this elevator door.
        // Sometimes, we may have multiple identical copies of a door,
        // so this returns the one held by the elevator rooms.
        for (ElevatorRoom challengeRoom : data.elevators.flatten(ElevatorRoom.class)) {
            for (ElevatorDoor challengeDoor : challengeRoom.getElevatorDoors()) {
                if (theUtil.equal(obj, challengeDoor)) {
                    return challengeDoor;
                }
            }
        }
        // Null when no room holds an equal door.
        return null;
    }
}
