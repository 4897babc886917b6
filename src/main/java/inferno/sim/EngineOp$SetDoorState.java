/*
 * Door change op built only through the three factories, each of which sets exactly one of
 * openOrClose or setDirection. Run applies either the closure estimate or the one-way direction to
 * the door. It then marks the KB mesh dirty on every run.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.elevator.ITimeEstimate;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class EngineOp$SetDoorState implements EngineOp {
    private static final long serialVersionUID = 1L;
    
    public final ANode door;
    public final ITimeEstimate est;   // if nonnull, it's a scheduled closure
    public final Vector2d onewayVec;  // if nonnull, it's a oneway door
    public final DoorDir onewayDir;
    public final boolean openOrClose;
    public final boolean setDirection;
    
    public static EngineOp$SetDoorState openDoor(ANode door) {
        return new EngineOp$SetDoorState(door, null, null, true, false);
    }
    
    public static EngineOp$SetDoorState closeDoor(ANode door, ITimeEstimate est) {
        return new EngineOp$SetDoorState(door, est, null, true, false);
    }
    
    public static EngineOp$SetDoorState openAndSetDirection(ANode door, Vector2d dir) {
        return new EngineOp$SetDoorState(door, null, dir, false, true);
    }
    
    private EngineOp$SetDoorState(ANode door, ITimeEstimate est, Vector2d onewayVec, 
                        boolean openOrClose, boolean setDirection) {
        this.door = door;
        this.est = est;
        this.onewayVec = onewayVec;
        // The 2D vector is lifted to z = 0 before DoorDir.get; for example, (1, 0) becomes (1, 0,
        // 0). A null vector gives a null direction.
        this.onewayDir = (onewayVec == null) ? null : DoorDir.get(door, new Vector3d(onewayVec.x, onewayVec.y, 0));
        this.openOrClose = openOrClose;
        this.setDirection = setDirection;
        // Fails when both flags are set or neither is, provided assertions are enabled.
        assert openOrClose ^ setDirection;
    }
    
    @Override
    public void run(Engine engine) {
        if (openOrClose) {
            // toggling open/close
            door.setClosed(est);
            // With no estimate, the door's direction is also cleared, so openDoor drops any
            // one-way setting.
            if (est == null) {
                door.setDoorDir(null);
            }
        }

        if (setDirection) {
            // setting a one-way door... or trying to, anyway
            DoorDir oneway = (onewayDir == null || door.isExitDoor()) ? null : onewayDir;
            // Exit doors and a null direction both resolve to null here, so such a door ends with
            // no one-way direction.
            door.setDoorDir(oneway);
            // A door that does get a one-way direction is also passed a null estimate, as openDoor
            // does.
            if (oneway != null) {
                door.setClosed(null);
            }
        }

        // mark the mesh dirty because door properties may have changed
        engine.getKB().markMeshDirty();
    }
}
