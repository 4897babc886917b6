/*
 * Immutable pairing of one egress room with a single line segment projected onto its surface.
 */
package merlin.mv.tools;

import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.objs.LineSeg;

public class RoomToolUtil$Projection {
    public final EgressRoom room;
    public final LineSeg seg;

    public RoomToolUtil$Projection(EgressRoom room, LineSeg seg) {
      this.room = room;
      this.seg = seg;
    }
  }
