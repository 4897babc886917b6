/*
 * Selects whether a drawn planar face becomes a new room or is cut out of existing rooms.
 */
package merlin.builders;

public enum RoomGeomBuilder$BooleanOp {
    ADD,
    SUBTRACT
}
