/*
 * Pairs a door target with its pending tail-distance computation, so every request can be issued
 * before any result is awaited.
 */
package inferno.sim.steering.locallyquickest;

import inferno.sim.path.Estimate;

import java.util.concurrent.Future;

class LocallyQuickest$LTargetFuture
{
  public final LocalDoorTarget ltarget;
  public final Future<Estimate.DoorToGoalValue> future;
  public LocallyQuickest$LTargetFuture(LocalDoorTarget fLtarget,Future<Estimate.DoorToGoalValue> fFuture)
  {
    this.ltarget=fLtarget;
    this.future=fFuture;
  }
}
