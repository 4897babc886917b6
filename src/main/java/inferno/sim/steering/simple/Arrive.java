/*
 * Steers an agent straight toward a point taken from a point source and stops it there. Speed
 * drops linearly inside a slowing distance, and the agent halts once it is within a margin of the
 * point. On arrival it faces the given orientation, or keeps its current facing when that
 * orientation is null. The seek curve is a straight segment from the agent to the point, with
 * every edge accepted. steer turns the offset to the goal into a velocity on the agent's triangle
 * plane.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.SimulationMode;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

public class Arrive implements ISteeringBehavior, Serializable {

  static final long serialVersionUID = 1;

  //TODO: make agent specific
  private final double d_slowingDist;

  private ITpSource d_ptSrc;
  private final Vector3d d_arriveOrient;

  public Arrive(ITpSource pt, Vector3d arriveOrient) {
    // Delegates with a slowing distance of 1, so speed starts dropping within one distance unit of
    // the goal.
    this(pt,1,arriveOrient);
  }

  /**
   * Arrive is used to arrive at the specified location and direction.
   * A null orientation keeps the agent's current facing on arrival.
   * @param pt
   * @param slowingDist
   * @param arriveOrient
   */
  public Arrive(ITpSource pt, double slowingDist, Vector3d arriveOrient) {
    d_ptSrc = pt;
    d_slowingDist = slowingDist;
    d_arriveOrient = arriveOrient;
  }

  public void done(KB kb, OccAgent agent, boolean forced) {
  }

  public double getTimeLimit(KB kb, OccAgent agent) {
    return Double.POSITIVE_INFINITY;
  }

  public void doorCrossed(double tc, OccAgent agent, DoorQueue doorQ) {
  }

  public double getDistanceToGoal(KB kb, OccAgent agent) {
    return agent.getPos().distance(d_ptSrc.getTriPoint().p);
  }

  public PathFollow getPathFollow(OccAgent agent) {
    return null;
  }

  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) {
    return Util.generateSeekCurve(kb, agent,
            new LineSeg3D(agent.getPos(), d_ptSrc.getTriPoint().p),
            true, EdgeFilters.acceptAll());
  }

  public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve) {
    Vector3d dirToGoal = Util3D.vector(agent.getPos(), d_ptSrc.getTriPoint().p);

    // In steering mode the stop radius is fixed at 0.1. Otherwise it is the distance the agent can
    // cover in one time step at undirected max speed, so a point closer than one step counts as
    // reached.
    final double marginOfError = (kb.getSimMode() == SimulationMode.STEERING) ?
      0.1 : OccAgent.getMaxVel(kb, agent.getOcc(), 0, null) * kb.getDt();

    // Compares squared lengths to avoid a square root. Inside the margin the agent gets zero
    // velocity and the arrival orientation.
    if (dirToGoal.lengthSquared() <= marginOfError*marginOfError) {
      Vector3d lookOrientation = LookAtUtil.orientToTargetIfVisible(kb, agent.getOcc().lookAtSource,
              agent, () -> (d_arriveOrient != null) ? d_arriveOrient : agent.getDirFacing());
      return new Steer(null, seekCurve, Util3D.VEC_ZERO, lookOrientation,
              agent.getOcc().priority, 1.0, Filters.<OccAgent>acceptAll(), false, true);
    }

    final double maxVel = OccAgent.getMaxVel(kb, agent.getOcc(), 0, dirToGoal);
    final double dist = dirToGoal.length(); //distance to goal
    // Linear ramp capped at maxVel: with maxVel 1.2 and slowing distance 1, a distance of 0.5
    // gives 0.6, while a distance of 3 gives 1.2.
    double desiredSpeed = Math.min(maxVel * (dist / d_slowingDist), maxVel);

    Vector3d vel = new Vector3d(dirToGoal);
    // Scaling the offset by desiredSpeed/dist leaves a vector of length desiredSpeed pointing at
    // the goal. dist is positive here because a zero offset always passes the margin check above.
    vel.scale(desiredSpeed / dist);

    Util.projectAlongZEq(agent.getLoc().tri.plane, vel);
    assert Util.isValid(vel);

    // When the look-at source gives no visible target, the agent faces its direction of travel.
    Vector3d lookOrientation = LookAtUtil.orientToTargetIfVisible(kb, agent.getOcc().lookAtSource,
            agent, () -> vel);
    return new Steer(null, seekCurve, vel, lookOrientation,
            agent.getOcc().priority, 1.0, Filters.<OccAgent>acceptAll(), false, true);
  }
}
