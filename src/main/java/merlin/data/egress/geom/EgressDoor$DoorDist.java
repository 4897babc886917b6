package merlin.data.egress.geom;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.theUtil;

/**
 * Used for sorting doors based on distance of boundary from a point. Ties are
 * broken by edge length and edge direction so the ordering stays consistent.
 */
class EgressDoor$DoorDist implements Comparable<EgressDoor$DoorDist>
  {
    final double d_dist;
    private final LineSeg d_edge;
    private final boolean d_dirPos;

    public EgressDoor$DoorDist(double dist, LineSeg edge)
      {
        d_dist = dist;
        d_edge = edge;

        // Sets the direction flag from the first nonzero tangent component, checked in x, then y,
        // then z order.
        Vector3d tangent = d_edge.getTangent(0, ICurve.Orient.POSITIVE, false);
        double dp = tangent.dot(EgressDoor.s_xDir);
        if (dp == 0)
          {
            dp = tangent.dot(EgressDoor.s_yDir);
            if (dp == 0)
              dp = tangent.dot(EgressDoor.s_zDir);
          }

        d_dirPos = dp > 0;
      }

    @Override
    public int compareTo(EgressDoor$DoorDist o)
      {
        int cmp = theUtil.compare(d_dist, o.d_dist, 1e-6);
        if (cmp != 0)
          return cmp;
        // Arguments are reversed so that longer edges sort first.
        cmp = Double.compare(o.d_edge.lengthSq(), d_edge.lengthSq());
        if (cmp != 0)
          return cmp;
        // When all else ties, the positive-direction edge sorts first.
        return d_dirPos != o.d_dirPos ? d_dirPos ? -1 : 1 : 0;
      }
  }
