/*
 * Wraps another steering behavior and applies a fixed post-operation to every Steer it returns.
 * All other calls reach the wrapped behavior unchanged through the proxy base.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Steer;
import inferno.sim.steering.Steer$IPostOp;

import java.io.Serializable;

public class PostOpSteeringBehavior extends ProxySteeringBehavior {
  private static final long serialVersionUID = 1;

  public final Steer$IPostOp postOp;

  public PostOpSteeringBehavior(ISteeringBehavior base, Steer$IPostOp postOp) {
    super(base);

    // The behavior is Serializable and keeps postOp in a field, so postOp must be serializable as
    // well.
    assert postOp instanceof Serializable;

    this.postOp = postOp;
  }

  @Override
  public Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve) {
    return super.steer(kb, agent, seekCurve).applyPostOp(postOp);
  }
}
