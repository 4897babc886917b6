package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.geom.SeekCurve;
import inferno.sim.steering.Steer;

import java.io.Serializable;

import thunderheadeng.util.Pair;

/**
 * Updator that reports the given door as crossed each time it is called.
 */
public class EngineOp$LeaveViaDoorUpdator implements IUpdator, Serializable {
    static final long serialVersionUID = 1;

    private final ANode d_door;

    public EngineOp$LeaveViaDoorUpdator(ANode exitDoor) {
        d_door = exitDoor;
    }

    @Override
    public UpdatePacket calcUpdate(KB kb, Param params, double dt, OccAgent occ, Steer steer, SeekCurve seek) {
        // The packet starts from the agent's occupant; only the fields below are set.
        UpdatePacket ret = new UpdatePacket(occ.getOcc());
        
        // keep the agent's current steering and collidability
        ret.isCollidable = steer.collidable;
        ret.steer = steer;
        ret.seek = seek;
        
        // report the door as crossed so that the agent leaves through it
        DoorDir dir = d_door.doorQueue.getDir(null);
        // The door's crossing direction is taken from its queue with a null argument.
        ret.crossedDoors.add(new Pair<ANode, DoorDir>(d_door, dir));
        
        return ret;
    }
}
