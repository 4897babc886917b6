/*
 * When read from a stream, a legacy elevator door becomes the current elevator door. The name, the
 * forced-exit flag, both connected components with their attached edges, and the boundary are
 * passed to the new door, and convertProps copies the remaining properties.
 */
package merlin.legacy.v0121.data.egress.elevators;

import java.io.ObjectStreamException;

import merlin.legacy.v0121.data.egress.geom.EgressDoor;

/**
 * Legacy elevator door of models before version 122, replaced by the current
 * {@link merlin.data.egress.elevators.ElevatorDoor}.
 */
public class ElevatorDoor extends EgressDoor {

    static final long serialVersionUID = 1L;

    /**
     * The parent's readResolve is private and so doesn't apply here; this one converts to the
     * current elevator door.
     */
    private Object readResolve() throws ObjectStreamException {
        final merlin.data.egress.elevators.ElevatorDoor obj = new merlin.data.egress.elevators.ElevatorDoor(
                getName(), d_forceAsExit, d_comp1, d_comp2, d_attachedEdge1, d_attachedEdge2, getBoundary());
        // Runs after construction, so the properties are copied onto the finished door.
        convertProps(obj);
        return obj;
    }
}
