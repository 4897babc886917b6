/*
 * Records one candidate direction's comfort score and speed limit as SocialDistance.init evaluates
 * it; dir is null when the candidate is stopping.
 */
package inferno.sim.steering.inverse;

import javax.vecmath.Vector3d;

class DirInfo
{
   public final Vector3d dir;
   public final double comfort;
   public final double maxVel;
   
   public DirInfo( Vector3d dir, double comfort, double maxVel )
   {
      this.dir = dir;
      this.comfort = comfort;
      this.maxVel = maxVel;
   }

   @Override
   public String toString()
   {
      return String.format("%s=%g",dir,comfort);
   }
}
