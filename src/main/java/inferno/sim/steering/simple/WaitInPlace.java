/*
 * Holds an agent still through one shared instance. The seek curve is a zero-length segment at the
 * agent's position with all doors rejected. steer always requests zero velocity, using the
 * occupant's squeeze factor. The agent turns only toward a visible look-at target.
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
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

public class WaitInPlace implements ISteeringBehavior, Serializable {

  private static final long serialVersionUID = -4125243297675137496L;

  /**
   * The private constructor and readResolve keep this as the only instance.
   */
  public static final WaitInPlace INSTANCE = new WaitInPlace();

  private WaitInPlace() {
  }

  private Object readResolve() throws ObjectStreamException {
    // Swaps each deserialized copy for INSTANCE so the singleton stays unique across
    // serialization.
    return INSTANCE;
  }

  public void done(KB kb, OccAgent agent, boolean forced) {
  }

  public double getTimeLimit(KB kb, OccAgent agent) {
    // A zero time limit, unlike the infinite limits of the other simple behaviors in this package.
    return 0.0;
  }

  public Steer steer(final KB kb, final OccAgent agent, SeekCurve seekCurve) {
    //FIXME: clean up logic below
    Vector3d lookOrientation = LookAtUtil.orientToTargetIfVisible(kb, agent.getOcc().lookAtSource,
            agent, () -> null);
    // The supplier yields null, so an orientation exists only when the look-at source sees a
    // target. Without one, the other Steer constructor takes 0.0 in its place.
    return (lookOrientation != null) ?
      new Steer(null, seekCurve,
              new Vector3d(), lookOrientation,
              agent.getOcc().priority, agent.getOcc().squeezeFactor, Filters.<OccAgent>acceptAll(), false, true) :
      new Steer(null, seekCurve,
              new Vector3d(), 0.0,
              agent.getOcc().priority, agent.getOcc().squeezeFactor, Filters.<OccAgent>acceptAll(), false, true);
  }

  public PathFollow getPathFollow(OccAgent agent) {
    return null;
  }

  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws
          LostException {
    // Passing false and rejecting all doors keeps the seek curve from leading anywhere.
    return Util.generateSeekCurve(kb, agent, new LineSeg3D(agent.getPos(),
            agent.getPos()),
            false, EdgeFilters.rejectAllDoors());
  }

  public void doorCrossed(double tc, OccAgent agent, DoorQueue doorQ) {
  }
}
