/*
 * Wraps the {cost, maxVel} pair that SocialDistance caches for each direction and returns
 * unchanged.
 */
package inferno.sim.steering.inverse;

class DirCost
{
   double[] cost;
   
   public DirCost( double[] cost )
   {
      this.cost = cost;
   }
   
   @Override
   public String toString()
   {
      return String.format("(%g,%g)",cost[0],cost[1]);
   }
}
