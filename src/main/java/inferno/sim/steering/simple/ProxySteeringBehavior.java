package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

/**
 * A simple steering behavior that forwards all calls to another (proxied)
 * steering behavior given at construction.
 *
 */

public class ProxySteeringBehavior implements ISteeringBehavior, Serializable {

  private static final long serialVersionUID = 1; 
  
  /**
   * The forwarding methods require this to be non-null. Only setBase tolerates a null current
   * base.
   */
  private ISteeringBehavior d_base;

  public ProxySteeringBehavior(ISteeringBehavior base) {
    d_base = base;
  }

  public void done(KB kb, OccAgent agent, boolean forced) {
    d_base.done(kb, agent, forced);
  }

  /** Sets a new base steering behavior, calling <code>done()</code>
   * on the current base.
   * @param base
   */
  protected void setBase(KB kb, OccAgent agent, ISteeringBehavior base, boolean forced) {
    // The outgoing base is finished with done() before it is replaced. The incoming base gets no
    // call here.
    if (d_base != null) {
      d_base.done(kb, agent, forced);
    }
    d_base = base;
  }

  /**
   * Returns the current base steering behavior.
   */
  public ISteeringBehavior getBase() {
    return d_base;
  }

  public double getTimeLimit(KB kb, OccAgent agent) {
    return d_base.getTimeLimit(kb, agent);
  }

  public void doorCrossed(double tc, OccAgent agent, DoorQueue doorQ) {
    d_base.doorCrossed(tc, agent, doorQ);
  }

  public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws
          LostException {
    return d_base.generateSeekCurve(kb, agent);
  }

  public PathFollow getPathFollow(OccAgent agent) {
    return d_base.getPathFollow(agent);
  }

  public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve) {
    return d_base.steer(kb, agent, seekCurve);
  }
}
