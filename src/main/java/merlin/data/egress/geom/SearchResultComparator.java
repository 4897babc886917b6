/*
 * Ranks door search results against two target points, loc1 and loc2, best first. compare looks at
 * whether each door is thin or thick. Two thick doors rank by whether both targets touch their
 * attached edges, a thick and a thin door rank by contact count, and failing that, and for two
 * thin doors, by cost. Each cost pairs a number with an EXIT, THIN or THICK tag that settles
 * near-ties.
 */
package merlin.data.egress.geom;

import java.util.Comparator;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

class SearchResultComparator implements Comparator<EgressDoor$SearchResult>
  {
    final Point3d loc1;
    final Point3d loc2;
    private final String EXIT = "EXIT";
    private final String THIN = "THIN";
    private final String THICK = "THICK";

    SearchResultComparator(Point3d loc1, Point3d loc2)
      {
        this.loc1 = loc1;
        this.loc2 = loc2;
      }

    @Override public int compare(EgressDoor$SearchResult o1, EgressDoor$SearchResult o2)
      {
        if (!o1.door.isThin() && !o2.door.isThin())
          return compareThick(o1, o2);
        else if (!o1.door.isThin() && o2.door.isThin())
          return compareThickThin(o1, o2);
        else if (o1.door.isThin() && !o2.door.isThin())
          return -1 * compareThickThin(o2, o1);
        else
          return compare(getCost(o1), getCost(o2));
      }

    private int compare(Pair<Double,String> cost1, Pair<Double,String> cost2)
      {
        // Costs within 1e-6 count as equal. A thin door then comes before an exit, and any
        // non-thick door before a thick one, before the exact values decide.
        final int cmp = theUtil.compare(cost1.v1, cost2.v1, 1e-6);
        if (cmp != 0)
          return cmp;

        if (cost1.v2.equals(EXIT) && cost2.v2.equals(THIN))
          return 1;
        else if (cost2.v2.equals(EXIT) && cost1.v2.equals(THIN))
          return -1;

        if (cost1.v2.equals(THICK) && !cost2.v2.equals(THICK))
          return 1;
        else if (cost2.v2.equals(THICK) && !cost1.v2.equals(THICK))
          return -1;

        return Double.compare(cost1.v1, cost2.v1);
      }

    private Pair<Double,String> getCost(EgressDoor$SearchResult res)
      {
        final EgressDoor door = res.door;

        return door.isThin() ? getThinCost(door) : getThickCost(door);
      }

    private Pair<Double,String> getThinCost(EgressDoor door)
      {
        // The thin cost is twice the shorter total distance from the two targets to boundary
        // points 0 and 1.
        final double cost1 = 2 * getCost(door.d_attachedEdge1,
            door.d_boundary[0], door.d_boundary[1]);

        return new Pair<>(cost1, door.isExit() ? EXIT : THIN);
      }

    private Pair<Double,String> getThickCost(EgressDoor door)
      {
        double mult;
        double cost1 = 0;

        // These are the squared distances from each attached edge to each target point.
        final double d_A1L1 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge1.p1, door.d_attachedEdge1.p2, loc1);
        final double d_A2L1 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, loc1);
        final double d_A1L2 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge1.p1, door.d_attachedEdge1.p2, loc2);
        final double d_A2L2 = Inter3D.distSqToNearestPtOnLineSeg(door.d_attachedEdge2.p1, door.d_attachedEdge2.p2, loc2);

        // weight towards best fit

        mult = 0.5;

        // this is the ideal, the linesegs are right on the edges of the open space

        if ((d_A1L1 + d_A1L2 < 1e-6))
          {
            // When both targets lie on edge 1, the cost grows with edge 2's squared distances to
            // them and is scaled by 10, e.g. 0.04 and 0.01 give (1 + 0.05) * 10 = 10.5; the next
            // branch mirrors this for edge 2.
            mult = 10;
            cost1 = 1.0 + d_A2L1 + d_A2L2;
          }
        else if ((d_A2L1 + d_A2L2 < 1e-6))
          {
            mult = 10;
            cost1 = 1.0 + d_A1L1 + d_A1L2;
          }

        // edge is disconnected

        else if (d_A1L1 > 1e-6 && d_A1L2 > 1e-6 && d_A2L1 > 1e-6 && d_A2L2 > 1e-6)
          {
            // When no edge touches either target, the boundary-distance cost computed below is
            // scaled by 20 unless the spacing check replaces the multiplier.
            mult = 20;
          }

        // No single edge held both targets, so the cost falls back to boundary distances. The
        // multiplier becomes 2 when the targets are more than 1.5 times the first side's width
        // apart, or less than a quarter of the second side's width.
        if (cost1 == 0.0)
          {
            final double len1 = door.d_boundary[0].distance(door.d_boundary[1]);
            final double len2 = door.d_boundary[2].distance(door.d_boundary[3]);

            cost1 =
                getCost(door.d_attachedEdge1, door.d_boundary[0], door.d_boundary[1]) +
                getCost(door.d_attachedEdge2, door.d_boundary[2], door.d_boundary[3]);

            if (loc1.distance(loc2) > len1 * 1.5 || loc1.distance(loc2) < len2 * .25)
              mult = 2;

          }

        final Double cost = cost1 * mult;
        return new Pair<>(cost, THICK);
      }

    private double getCost(LineSeg3D edge, Point3d boundary1, Point3d boundary2)
    {
      // Both pairings of targets to boundary points are tried and the shorter total is kept, so
      // swapping loc1 and loc2 changes nothing.
      final double cost1 = getDist(loc1, boundary1) + getDist(loc2, boundary2);
      final double cost2 = getDist(loc2, boundary1) + getDist(loc1, boundary2);
      return Math.min(cost1, cost2);
    }

    private double getDist(Point3d loc1, Point3d boundary1)
    {
      return loc1.distance(boundary1);
    }

    /**
     * Compares a thick door against a thin one: the one with more contact
     * points comes first, otherwise the cost decides.
     */
    public int compareThickThin(EgressDoor$SearchResult o1, EgressDoor$SearchResult o2)
      {
        // The door with more targets on its attached edges comes first; the minus sign turns a
        // higher count into an earlier place.
        final int cmp = -1 *
            Integer.compare(countPointsThick(o1.door), countPointsThin(o2.door));
        if (cmp != 0)
          return cmp;
        return compare(getCost(o1), getCost(o2));
      }

    /**
     * defer to number of contact points
     */
    public int compareThick(EgressDoor$SearchResult o1, EgressDoor$SearchResult o2)
      {
        final int contact1 = countPointsThick(o1.door);
        final int contact2 = countPointsThick(o2.door);

        // A thick door touching both targets comes before one that does not; otherwise cost
        // decides.
        if (contact1 == 2 && contact2 != 2)
          return -1;
        else if (contact1 != 2 && contact2 == 2)
          return 1;

        return compare(getCost(o1), getCost(o2));
      }

    private int countPointsThin(EgressDoor door)
    {
      // Counts the targets that lie on edge 1 within squared distance 1e-12, giving 0 to 2.
      int ct = 0;
      ct += sharedPoint(door.d_attachedEdge1, loc1);
      ct += sharedPoint(door.d_attachedEdge1, loc2);
      return ct;
    }

    private int countPointsThick(EgressDoor door)
    {
      // This counts at most one target per attached edge: whichever target lies on edge 1, the
      // other must lie on edge 2 to bring the count to 2.
      int ct = 0;

      ct += sharedPoint(door.d_attachedEdge1, loc1);

      if (ct == 1)
        ct += sharedPoint(door.d_attachedEdge2, loc2);
      else
        {
          ct += sharedPoint(door.d_attachedEdge1, loc2);

          if (ct == 1)
            ct += sharedPoint(door.d_attachedEdge2, loc1);
        }
      return ct;
    }

    private int sharedPoint(LineSeg3D attachedEdge1, Point3d pt)
    {
      if (Inter3D.distSqToNearestPtOnLineSeg(attachedEdge1.p1, attachedEdge1.p2, pt) < 1e-12)
        return 1;
      return 0;
    }
  }
