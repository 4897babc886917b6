/*
 * Holds a local path toward one local target: the path itself, its triangle edges (scanned for
 * door edges to build the transient edge filter), and the tail distance from the target onward.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.TriEdge;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;

import java.io.Serializable;
import java.util.List;

public class LocallyQuickest$LQuickPath implements Serializable
{
  private static final long serialVersionUID=1L;
  public final IPath path;
  public final List<TriEdge> edges;
  public final Estimate.PointToGoalDist tailDist;
  public LocallyQuickest$LQuickPath(IPath fPath,List<TriEdge> fEdges,Estimate.PointToGoalDist fTailDist)
  {
    this.path=fPath;
    this.edges=fEdges;
    this.tailDist=fTailDist;
  }
  /**
   * This is the length recorded as the target's path length.
   */
  public double getLocalLength() {return path.length(false);}
}
