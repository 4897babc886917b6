package merlin.data.egress.geom;

public class EgressDoor$DoorSearchResult {
    public final EgressDoor$DoorGeom dg;             // supporting geometry
    public final boolean      isExit;

    public EgressDoor$DoorSearchResult(EgressDoor$DoorGeom dg, boolean isExit) {
        this.dg       = dg;
        this.isExit   = isExit;
    }

    /**
     * For an exit the second room is dropped, so the door has only room1.
     */
    public EgressDoor toDoor(String id, boolean implied) {
        IEgressOccupiable r2 = isExit ? null : dg.d_room2;
        return new EgressDoor( id, implied, dg.d_room1, r2, dg );
    }
}
