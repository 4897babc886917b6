/*
 * Models one pending door crossing: it finds the agent's path on its current level to the door and
 * the cost of continuing from there. getLocalPath runs getPath toward the door goal, then limits
 * further path generation to doors already crossed on that level path. If the global target lists
 * this door, it is treated as an exit with zero remaining distance; otherwise the precomputed
 * door-to-goal estimate is appended as a PartialPath. isReachable uses the same getPath in test
 * mode. Time estimates use elevator level times inside transport nodes and otherwise the
 * LocalTimeEstimate.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.elevator.ElevatorLevel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.AStar;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.steering.OccPathDebug;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * This represents a single door crossing that has yet to take place.  As such, all costs estimates are with respect to an <b>anticipated</b>
 * occupancy state.
 */
public class LocalDoorTarget implements ILocalTarget, Serializable {
  private static final long serialVersionUID = 1L;

  /** Door being crossed */
  public final ANode door;

  /** Whether door is part of a movable node */
  public final boolean isVirtual;

  /**
   * Transient and built lazily, so it is rebuilt after deserialization.
   */
  private transient PathGen.IEdgeGoal d_goal;

  /**
   * Targets made this way are not virtual.
   */
  public LocalDoorTarget(ANode d) { this(d, false); }
  
  public LocalDoorTarget(ANode d, boolean isVirtual) {
    door = d;
    this.isVirtual = isVirtual;
  }

  @Override public boolean equals(Object o) {
    // Compares the door by reference and ignores isVirtual, so a virtual and a non-virtual target
    // for the same door are equal and share a hash.
    return o == this || o instanceof LocalDoorTarget && ((LocalDoorTarget)o).door == door;
  }
  @Override public int hashCode() { return 0x9243a834 ^ door.hashCode(); }
  
  @Override
  public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode startNode) {
    // Samples the distance field from startNode to the door at the agent's location; the interface
    // allows this to be inexact.
    return kb.getPathEstimates().getDistanceField(kb, startNode, door).getValue(agent.getLoc());
  }

  private PathGen.IEdgeGoal getGoal() {
    if (d_goal != null) return d_goal;
    d_goal = PathGen.newDoorGoal(door);
    return d_goal;
  }

  /** True if this target may be reached. */
  @Override public boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> globalFilter) {
    // Passing true selects PathGen.testPath with no debug consumer; only the success flag is read.
    return getPath(kb, agent, globalFilter, getGoal(), null, true).isSuccessful();
  }

  /** Get full level path from agent's current location to target door.  Null if unreachable. */
  @Override
  public LocallyQuickest$LQuickPath getLocalPath(KB kb, OccAgent agent, Predicate<PathChange> globalFilter, IGlobalTarget globalTarget, Estimate.DoorToGoalValue targetCost) {
    PathGen.IEdgeGoal goal = getGoal();
    Mesh mesh = kb.getMesh();
    OccPathDebug dPathDebug = new OccPathDebug(kb, agent);

    // The debug object collects A* information here and hands it to the path builders below
    // through dPathDebug.get().
    PathGen.IPathResult pLevel = getPath(kb, agent, globalFilter, goal, dPathDebug.getConsumer(), false);

    // Null is how callers learn the door cannot be reached.
    if (!pLevel.isSuccessful()) return null;

    // Copied so the returned LQuickPath keeps its own edge list.
    List<TriEdge> levelEdges = new ArrayList<>(pLevel.getEdges());
    Predicate<WingedEdge> targetPathFilter = getEdgeFilter(levelEdges);

    List<TriPoint> levelPath = pLevel.getPoints();
    Pair<IPath,Estimate.PointToGoalDist> targetPath;

    // When the global target lists this door, the crossing ends the trip and is handled as an
    // exit; otherwise the rest of the cost comes from targetCost, which must hold a direction for
    // the door.
    if (globalTarget.isLocalTarget(this))
      targetPath = createPathToExit(kb, agent, levelPath, door, goal, targetPathFilter, dPathDebug.get());
    else {
      DoorDir dir = targetCost.getDir(door);
      assert dir != null;
      targetPath = createPathToInternalDoor(kb, agent, mesh, levelPath, goal, dir, targetPathFilter, targetCost, dPathDebug.get());
    }

    return new LocallyQuickest$LQuickPath(targetPath.v1, levelEdges, targetPath.v2);
  }

  /** Get a filter that only allows through-edges for non-local doors.  WARNING: We won't consider the possibility of 
   * that it is possible to traverse one-way doors in the reverse direction here.  This is a conservative assumption.*/
  private static Predicate<WingedEdge> getEdgeFilter(List<TriEdge> levelEdges) {
    // Collects the door nodes crossed on the level path, so later path generation may pass only
    // through those doors.
    Set<ANode> throughDoors = new LinkedIdentityHashSet<>(2);
    for(TriEdge e : levelEdges) 
      if (e.edge.isDoor()) throughDoors.add(e.edge.data.node);
    return EdgeFilters.filterDoors(Filters.accept(throughDoors));
  }

  private static WingedEdge getDoorEdge(ANode door, List<TriPoint> levelPath) {
    // Scans from the end because the door edge is expected to be the last point's edge, which the
    // assertion checks.
    for(int i = levelPath.size()-1; i >= 0; --i) {
      WingedEdge e = levelPath.get(i).getEdge();
      if (e.getDoorNode() == door) {
        assert i == levelPath.size()-1 : "Door edge should be last on path";
        return e;
      }
    }
    assert false;
    // When the door is not found and assertions are off, the middle door edge is used; with five
    // door edges that is index 2.
    return door.getDoorEdges().get(door.getDoorEdges().size()/2);
  }

  private PathGen.IPathResult getPath(KB kb, OccAgent agent, Predicate<PathChange> globalFilter, PathGen.IPathGoal doorGoal, 
                                      Consumer<AStar.DebugInfo> dPathDebug, boolean checkAnyOpen) {
    // The search starts from the occupant's triangle and location, keeps clearance equal to the
    // body radius, and has no distance limit.
    Occupant occupant = agent.getOcc();
    Mesh mesh = kb.getMesh();
    PathGen.IPathResult pLevel;
    
    // A closed door of unknown state is only usable if the filter lets some door edge through.
    if (door.getDoorStatus(kb, agent, false) == ANode.DoorStatus.CLOSED_UNKNOWN && 
        !door.getDoorEdges().stream().anyMatch(edge -> globalFilter.test(new PathChange(occupant.tri, edge))))
      pLevel = new PathGen.PathFailure(4);
    else if (checkAnyOpen)
      pLevel = PathGen.testPath(mesh, occupant.tri, null, null, occupant.loc, doorGoal, occupant.bodyShape.getGeomRadius(), Double.MAX_VALUE, globalFilter, dPathDebug);
    else
      pLevel = PathGen.getPath(mesh, occupant.tri, null, null, occupant.loc, doorGoal, occupant.bodyShape.getGeomRadius(), Double.MAX_VALUE, globalFilter, dPathDebug);

    return pLevel;
  }

  private static Pair<IPath,Estimate.PointToGoalDist> createPathToExit(KB kb, OccAgent agent, List<TriPoint> levelPath, ANode door, PathGen.IEdgeGoal occLvlGoal,
      Predicate<WingedEdge> edgeFilter, AStar.DebugInfo dPathDebug) {
    assert door.isExitDoor();
    // If the agent is already at the door, its single point is repeated so the path has both a
    // start and an end; unlike createPathToInternalDoor, this adds to the given list in place.
    if (levelPath.size() == 1)
      levelPath.add(levelPath.get(0));
    // An exit door is generated as non-virtual and with no door direction.
    Path p = occLvlGoal.generatePath(kb, agent, levelPath, edgeFilter, false, null, dPathDebug);
    assert p != null;
    // The door edge is the last one in the level path
    WingedEdge edge = getDoorEdge(door, levelPath);
    TriPoint pt = levelPath.get(levelPath.size()-1);
    // startParam is the final point's position along the door edge's base; the remaining path has
    // zero length and uses the door's exit direction.
    double startParam = edge.base.get(pt.p);
    return new Pair<>(p, Estimate.PointToGoalDist.zeroPath(edge, startParam, DoorDir.getExitDir(door)));
  }

  private Pair<IPath,Estimate.PointToGoalDist> createPathToInternalDoor(KB kb, OccAgent agent, Mesh mesh, List<TriPoint> levelPath, PathGen.IEdgeGoal occLvlGoal, DoorDir doorDir,
      Predicate<WingedEdge> edgeFilter, Estimate.DoorToGoalValue targetCost, AStar.DebugInfo dPathDebug) {
    // Next-door target.
    if (levelPath.size() == 1) // Single-point path: duplicate the point
      (levelPath = new ArrayList<>(levelPath)).add(levelPath.get(0));
    // Unlike the exit case, this passes isVirtual and the door direction taken from the global
    // estimate.
    Path p = occLvlGoal.generatePath(kb, agent, levelPath, edgeFilter, isVirtual, doorDir, dPathDebug);
    assert p != null;
    // The remaining cost is read from the level path's last point; PartialPath joins the level
    // path to the estimate's path and distance.
    Estimate.PointToGoalDist endCost = targetCost.getDistFrom(levelPath.get(levelPath.size()-1).p);
    return new Pair<>(new PartialPath(p, endCost.path, endCost.dist), endCost);
  }

  @Override
  public double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate timeCosts, double levelDistTravelled) {
    ANode curNode = agent.getOcc().curNode;
    // Inside a transport node the time is the elevator travel time between levels rather than a
    // distance-based time; the door must be a transport door with a connected elevator level.
    if (curNode.isTransportNode()) {
      assert door.isTransportDoor();
      ElevatorLevel toLevel = door.getConnectedElevatorLevel().get();
      double lvlDiff = curNode.getElevatorLevel().getTravelTime(toLevel);
      return lvlDiff;
    }
    
    // Otherwise the time is derived from the distance travelled on this level.
    return timeCosts.getTravelTime(kb, agent, levelDistTravelled);
  }

  @Override
  public double getLocalDelayEstimate(KB kb, OccAgent agent, LocalTimeEstimate timeCosts, double levelDistTravelled, double localTravelTime, Estimate.DoorToGoalValue globalDist, DoubleSupplier maybeLocalTravelTime) {
    DoorDir dir = getLocalDoorDirection(globalDist);
    // The crossing-time estimate uses the door's direction toward the global goal and the current
    // simulation time, with positive infinity passed as the sixth argument.
    return timeCosts.getCrossTime(kb, agent, door, dir, localTravelTime, Double.POSITIVE_INFINITY, levelDistTravelled, kb.getCurrentSimTime(), maybeLocalTravelTime);
  }

  /** Get the naive door direction corresponding to this door when travelling towards relative target specified by {@code globalDist}, starting at
   * nearest edge. */
  public DoorDir getLocalDoorDirection(Estimate.DoorToGoalValue globalDist) {
    // globalDist must hold a direction for this door.
    DoorDir dir = globalDist.getDir(door);
    assert dir != null;
    return dir;
  }
  
  @Override public String toString() { return door.annotatedName; }
}
