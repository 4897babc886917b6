package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

/**
 * Class used to "help" avoidance calculations that have obstacles out of view for better
 * anticipation.
 */
public class AvoidObstacles implements Serializable {
  static final long serialVersionUID = 1L;

  /**
   * The larger of the stopping distance at max speed and the distance covered at current speed
   * within the collision response time. Example: speed 1.2 with a response time of 0.5 gives 0.6,
   * unless the stopping distance is larger.
   */
  public static double getSensingRadius(KB kb, OccInfo oi) {
    return Math.max(OccAgent.calcStopDist(oi.cache.maxVel, oi.oa.getMaxStopAccel(kb)),
        oi.cache.currVel * oi.oa.getOcc().collisionResponseTime);
  }

  private double d_preferredDirTime = Double.NaN;
  private Vector3d d_preferredDir = null;


  private double d_maxT;
  private final double d_sensingRadius;

  public AvoidObstacles(KB kb, OccInfo oi, Senses sen, SeekInfo sk) {
    // Only built when hazards are nearby.
    assert (sen.hasNearbyHazards(kb, oi));
    d_sensingRadius = getSensingRadius(kb, oi);
    // Travel-time probes never reach past the end of the seek curve or past the sensing radius.
    d_maxT = Math.min(sk.seekCurve.length(), d_sensingRadius);
  }

  /**
   * Returns the cost of an obstacle heuristic direction.
   * 
   * @param init if true, then we're setting up an initial preferredDir. Otherwise, we're
   *        evaluating a direction.
   * @return the tuple (cost, speed)
   */
  public double[] getCost(KB kb, OccInfo oi, Senses sen, SeekInfo sk, boolean isSpecial,
      Vector3d ret, boolean init) {
    // Call order: first with init true and the preferred direction, which is only recorded, then
    // with init false for each direction to evaluate.
    if (init && ret != null) {
      // means we have a preferred dir
      d_preferredDir = ret;
      return new double[] {0.0, oi.cache.maxVel};
    }
    else if (!init && ret == null) {
      // we've stopped, and we're only evaluating extra obstacle dirs if we have a preferred one.
      // since we don't, don't do anything here.
      return new double[] {0.0, oi.cache.maxVel};
    }
    // otherwise, they match, and we want to evaluate our direction.

    double preferredTime = getPreferredDirTravelTime(kb, oi, sen, sk);
    if (Double.isNaN(preferredTime)) {
      // no travel time for a preferred direction
      return new double[] {0.0, oi.cache.maxVel};
    }
    // we have a time, this is a normal dir

    Predicate transientPathFilter = sk.transientPathFilter;
    // Uses the same horizon and path filter as the preferred direction, so the two times can be
    // compared.
    double thisTime = sen.senseGeomTravelTime(kb, oi, ret, d_maxT, transientPathFilter);
    if (theUtil.le(thisTime, preferredTime, 1.0e-9)) {
      // we're just as good as the baseline
      return new double[] {0.0, oi.cache.maxVel};
    }
    // Example: preferred time 2.0 and this time 3.0 give a cost of 0.5 before clamping.
    double cost = InvSteerUtil.clampCost(thisTime / preferredTime - 1.0);
    double maxVel = oi.cache.maxVel;
    return new double[] {cost, maxVel};
  }

  private double getPreferredDirTravelTime(KB kb, OccInfo oi, Senses sen, SeekInfo sk) {
    // NaN marks the time as not computed yet. After the first computation it is reused for every
    // later call.
    if (!Double.isNaN(d_preferredDirTime)) {
      // already calculated
      return d_preferredDirTime;
    }
    else if (d_preferredDir == null) {
      // means that we never set this up
      return Double.NaN;
    }
    // else, we have a preferredDir, but haven't calculated the time yet, so do it.
    d_preferredDirTime = sen.senseGeomTravelTime(kb, oi, d_preferredDir, d_maxT, sk.transientPathFilter);
    return d_preferredDirTime;
  }
}
