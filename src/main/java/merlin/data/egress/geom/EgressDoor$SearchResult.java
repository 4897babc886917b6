/*
 * Pairs a found EgressDoor with a flag named internal.
 */
package merlin.data.egress.geom;

public class EgressDoor$SearchResult {
    public final boolean    internal;
    public final EgressDoor door;

    public EgressDoor$SearchResult(boolean internal, EgressDoor door) {
        this.internal = internal;
        this.door     = door;
    }
}
