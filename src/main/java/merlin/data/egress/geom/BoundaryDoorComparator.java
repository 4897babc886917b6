/*
 * Orders pairs of candidate door locations by how well they match an existing door's two attached
 * sides, lowest cost first. Each location is scored against one side's edge, room and boundary
 * points; both ways of assigning the pair to the two sides are tried, and the cheaper one counts.
 */
package merlin.data.egress.geom;

import java.util.Comparator;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Pair;

class BoundaryDoorComparator implements Comparator<Pair<EgressDoor$DoorLoc,EgressDoor$DoorLoc>>
  {
    final EgressDoor door;
    final Point3d[] boundary;
    BoundaryDoorComparator(EgressDoor door, Point3d[] boundary)
      {
        this.door = door;
        this.boundary = boundary;
      }
    private double getCost(EgressDoor$DoorLoc loc, IEgressOccupiable room, LineSeg3D edge, Point3d loc1, Point3d loc2)
      {
        // A location on the same edge as this side costs 0 when its room also matches and 1
        // otherwise, so it always beats one that merely overlaps, which costs more than 2.
        if (EgressDoor.toLineSeg3D(loc.edge).equals(edge))
          {
            if (loc.room == room)
              return 0d;
            else return 1d;
          }
        final double weight = 2d;
        final double[] overlapRange = Inter3D.lineSeglineSegOverlap(loc1, loc2,
            loc.edge.p1, loc.edge.p2, 1e-9, 1e-12);
        // An edge that does not overlap this side's boundary segment gets Double.MAX_VALUE.
        if (overlapRange == null)
          return Double.MAX_VALUE;
        else
          {
            double overlap = overlapRange[1] - overlapRange[0];
            // A longer overlap lowers the cost, e.g. an overlap of 0.4 gives 2 + 1 - 0.4 = 2.6.
            return weight + 1d - overlap;
          }
      }
    private double getCost(Pair<EgressDoor$DoorLoc,EgressDoor$DoorLoc> locs)
      {
        final double cost1, cost2;
        cost1 =
            getCost(locs.v1, door.d_comp1, door.d_attachedEdge1, boundary[0], boundary[1])
                + getCost(locs.v2, door.d_comp2, door.d_attachedEdge2, boundary[2], boundary[3]);
        cost2 =
            getCost(locs.v1, door.d_comp2, door.d_attachedEdge2, boundary[2], boundary[3]) +
                getCost(locs.v2, door.d_comp1, door.d_attachedEdge1, boundary[0], boundary[1]);
        // The two locations may arrive in either order, so only the cheaper assignment to the
        // door's sides is kept.
        return Math.min(cost1, cost2);
      }
    @Override
    public int compare(Pair<EgressDoor$DoorLoc,EgressDoor$DoorLoc> o1, Pair<EgressDoor$DoorLoc,EgressDoor$DoorLoc> o2)
      {
        final double cost1 = getCost(o1);
        final double cost2 = getCost(o2);
        return (int) Math.signum(cost1 - cost2);
      }
  }
