/*
 * Moves an agent along a planned path at full speed with no reactive steering. generateSeekCurve
 * replans through the PathFollow on every call. When the seek target is virtual for the agent's
 * current node, it hands off to a room wander. Otherwise it builds a straight segment to the seek
 * point, filtered by the planner's transient edge filter. steer scales the curve's starting
 * tangent to max velocity and remembers the last usable velocity, so a degenerate curve does not
 * stop the agent.
 */
package inferno.sim.steering.simple;

import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.WanderRoom;

import java.io.Serializable;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/**
 * This basic steering behavior implements a follow path steering
 * behavior which allows for virtual paths.
 */
public class MoveToGoal implements ISteeringBehavior, Serializable {

  static final long serialVersionUID = 1;

  /**
   * Last valid nonzero velocity. It starts at zero, so the agent stands still until a usable
   * direction appears.
   */
  private Vector3d d_lastVel = new Vector3d();

  private final PathFollow d_pathFollow;
  /**
   * Cached wander, reused while the agent's current node stays among its rooms.
   */
  private WanderRoom d_currRoomWander;

  public MoveToGoal(KB kb, OccAgent agent, IPathPlanner pathPlanner) {
    this(new PathFollow(kb, agent, pathPlanner));
  }

  public MoveToGoal(PathFollow pathFollow) {
    d_pathFollow = pathFollow;
  }

  public void done(KB kb, OccAgent agent, boolean forced) {
  }

  public double getTimeLimit(KB kb, OccAgent agent) {
    return Double.POSITIVE_INFINITY;
  }

  public String getName() {
    return "Direct Navigation, No Reactive Steering";
  }

  public void doorCrossed(double tc, OccAgent agent, DoorQueue doorQ) {
    d_pathFollow.getPathPlanner().doorCrossed(tc, agent, doorQ);
  }

  public PathFollow getPathFollow(OccAgent agent) {
    return d_pathFollow;
  }

  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws
          LostException {
    d_pathFollow.planPath(kb, agent);
    // A virtual seek target gives no point to head for, so movement within the current room comes
    // from the wander.
    if (d_pathFollow.getSeek().isVirtual(agent.getOcc().curNode)) {
      final WanderRoom roomWander = this.getCurrentRoomWander(kb, agent);
      final SeekCurve sc = roomWander.generateSeekCurve(kb, agent);
      // Keeps the wander's curve, wall slider and transient filter but forces the last flag to
      // false.
      return new SeekCurve(sc.curve, sc.wallSlider,
                           sc.transientPathFilter, false);
    } else {
      final Point3d pos = agent.getPos();
      final TriPoint seekPt = d_pathFollow.getSeekPt();
      final LineSeg3D curve;
      // If the agent already sits on the seek point in 2D, within 1e-6, a segment to it would have
      // no length. A segment along the predicted direction is used instead.
      if (Util.epsilonEquals2d(pos, seekPt.p, 1e-6)) {
        final Vector3d dir = SteerUtil.getPredictDir(kb, agent, d_pathFollow);
        curve = new LineSeg3D(pos, Util3D.add(pos, dir));
      } else {
        curve = new LineSeg3D(agent.getPos(), seekPt.p);
      }
      return Util.generateSeekCurve(kb, agent, curve, true,
                                    d_pathFollow.getPathPlanner().
                                    getTransientEdgeFilter(kb, agent));
    }
  }

  public WanderRoom getCurrentRoomWander(KB kb, OccAgent agent) {
    // Rebuilt when none exists or when the agent's current node is not among its rooms; the new
    // wander covers only that single node.
    if (d_currRoomWander == null ||
        !d_currRoomWander.getRooms().contains(agent.getOcc().curNode)) {
      d_currRoomWander = new WanderRoom(kb, agent,
                                        Collections.singleton(
        agent.getOcc().curNode), false);
    }
    return d_currRoomWander;
  }

  public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve) {
    Vector3d desiredVel = getDesiredVel(seekCurve.curve, agent.getOcc(), kb);
    // Only a valid nonzero velocity replaces d_lastVel, so a zero tangent keeps the previous
    // heading and speed.
    if (Util.isValid(desiredVel) && desiredVel.lengthSquared() > 0) {
      d_lastVel = desiredVel;
    }
    Vector3d lookOrientation = LookAtUtil.orientToTargetIfVisible(kb, agent.getOcc().lookAtSource,
            agent, () -> d_lastVel);
    // Unlike the other simple behaviors, it passes the agent's tight-geometry flag here instead of
    // false.
    return new Steer(null, seekCurve, d_lastVel, lookOrientation,
            agent.getOcc().priority,
            1.0, Filters.<OccAgent>acceptAll(), agent.hasTightGeomRepresentation(),
            true);
  }

  //= UTIL ====================================================================
  public static Vector3d getDesiredVel(IParametric3D curve, Occupant occ, KB kb) {
    final Vector3d desiredVel = curve.getTangent(0);
    // The guard skips normalizing a zero tangent, so a zero vector comes back zero.
    if (theUtil.gt0(desiredVel.length(), 0.0)) {
      desiredVel.normalize();
      // For example, a tangent of (3,4,0) normalizes to (0.6,0.8,0), and a max velocity of 1.5 for
      // that direction gives (0.9,1.2,0).
      desiredVel.scale(OccAgent.getMaxVel(kb, occ, 0, desiredVel));
    }
    Util.projectAlongZEq(occ.tri.plane, desiredVel);
    assert Util.isValid(desiredVel);
    return desiredVel;
  }
}
