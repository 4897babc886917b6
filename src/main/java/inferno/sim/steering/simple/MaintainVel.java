/*
 * Keeps an agent moving at its current velocity with no goal, no time limit and no path follow.
 * The agent faces along that velocity unless the look-at source has a visible target. The seek
 * curve is a segment along the normalized current velocity. steer hands the agent's own velocity
 * back unchanged, so no change of speed or heading is requested.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

/**
 * Used to enforce aligning orientation with direction of travel
 */
public class MaintainVel implements ISteeringBehavior, Serializable {

  static final long serialVersionUID = 1;

  public double getTimeLimit(KB kb, OccAgent agent) {
    return Double.POSITIVE_INFINITY;
  }

  public void done(KB kb, OccAgent agent, boolean forced) {
  }

  public void doorCrossed(double tc, OccAgent agent, DoorQueue doorQ) {
  }

  public double getDistanceToGoal(KB kb, OccAgent agent) {
    return Double.POSITIVE_INFINITY;
  }

  public PathFollow getPathFollow(OccAgent agent) {
    return null;
  }

  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) {
    final Vector3d vel = new Vector3d(agent.getVel());
    // hasVel is true only when safeNormalize returns a positive value; that flag is passed with
    // the segment to build the seek curve.
    final boolean hasVel = Util3D.safeNormalize(vel, 0.0) > 0.0;
    return Util.generateSeekCurve(kb, agent, new LineSeg3D(
            agent.getPos(), Util3D.add(agent.getPos(), vel)),
            hasVel, EdgeFilters.acceptAll());
  }

  public Steer steer(final KB kb, final OccAgent agent, SeekCurve seekCurve) {
    // This is the agent's own velocity object, passed through as the requested velocity.
    final Vector3d vel = agent.getVel();

    Vector3d lookOrientation = LookAtUtil.orientToTargetIfVisible(kb, agent.getOcc().lookAtSource,
            agent,
            () -> (vel.lengthSquared() == 0.0) ? agent.getDirFacing()
                   : Util3D.normalize(vel));
    return new Steer(null, seekCurve, vel, lookOrientation, agent.getOcc().priority,
            1.0, Filters.<OccAgent>acceptAll(), false, true);
  }
}
