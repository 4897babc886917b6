/*
 * Records a door position as a room, one of its edges and a double edget along that edge.
 */
package merlin.data.egress.geom;

import thunderheadeng.geometry.objs.LineSeg;

class EgressDoor$DoorLoc {
    public final IEgressOccupiable room;
    public final LineSeg       edge;
    public final double      edget;
    
    public EgressDoor$DoorLoc(IEgressOccupiable room, LineSeg edge, double edget) {
        this.room  = room;
        this.edge  = edge;
        this.edget = edget;
    }
}
