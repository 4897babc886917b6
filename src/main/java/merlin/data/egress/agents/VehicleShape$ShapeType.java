package merlin.data.egress.agents;

/** Kinds of vehicle shape geometry. */
public enum VehicleShape$ShapeType {
    /**
     * Inserting a constant before CYLINDER shifts CYLINDER's ordinal().
     */
    POLYGON,
    CYLINDER
}
