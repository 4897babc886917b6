/*
 * Pairs a nearby occupant with its position predicted one reaction time ahead, and records whether
 * it compares higher in priority than the current occupant.
 */
package inferno.sim.steering.inverse;

import inferno.sim.OccAgent;

import javax.vecmath.Point3d;

final class NearOccInfo
{
   public final OccAgent occ;
   public final Point3d projPos;
   public final boolean higherPrior;

   public NearOccInfo(OccAgent occ, Point3d projPos, boolean higherPrior)
   {
      this.occ = occ;
      this.projPos = projPos;
      this.higherPrior = higherPrior;
   }

   @Override
   public String toString()
   {
      return String.format("(%s,%s)", occ.getName(), projPos);
   }
}
