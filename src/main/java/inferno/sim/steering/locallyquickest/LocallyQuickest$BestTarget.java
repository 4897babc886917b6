/*
 * Bundles the result of one best-target search: the chosen local target, its path, and the
 * per-target eval copies that the planner writes back into its target infos.
 */
package inferno.sim.steering.locallyquickest;

import java.util.Map;

class LocallyQuickest$BestTarget
{
  public final ILocalTarget target;
  public final LocallyQuickest$LQuickPath path;
  public final Map<ILocalTarget,LocallyQuickest$TargetEval> targetEvals;
  public LocallyQuickest$BestTarget(ILocalTarget fTarget,LocallyQuickest$LQuickPath fPath,
      Map<ILocalTarget,LocallyQuickest$TargetEval> fTargetEvals)
  {
    this.target=fTarget;
    this.path=fPath;
    this.targetEvals=fTargetEvals;
  }
}
