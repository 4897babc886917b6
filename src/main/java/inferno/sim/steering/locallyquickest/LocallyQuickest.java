package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.PathFilterType;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.IPathPlanner;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Path planner that picks, among the exits of the occupant's current room, the local target with
 * the lowest estimated cost to the global target, and returns the local path to it. Target info
 * and the valid-target list are cached per room. They are rebuilt when the room changes, when the
 * mesh changes, or when the global target reports changes.
 */
public class LocallyQuickest implements IPathPlanner, Serializable
{
  static final long serialVersionUID=1L;
  private final IGlobalTarget d_globalTarget;
  /**
   * Bit flags OR'd together from the global target's update(). Bit 1 causes a full reset in
   * update(). Bit 2 makes getPath drop the target info, the cached path and the valid targets.
   * getPath reads and zeroes the flags at its start.
   */
  private int d_globalTargetChanges=0;
  /**
   * Null means it must be rebuilt. After filtering it holds only valid targets. Backtrack reads it
   * directly, so it is package visible.
   */
  Map<ILocalTarget,LocallyQuickest$TargetInfo> d_localTargetInfo;
  /**
   * Null means it must be rebuilt on the next getPath.
   */
  private List<ILocalTarget> d_validLocalTargets;
  private double d_tLastMeshChange;
  private LocalTimeEstimate d_estimator;
  ILocalTarget d_prevBestLocalTarget;
  private LocallyQuickest$LQuickPath d_prevBestLocalTargetPath;
  /**
   * Sim time the current target first became best, or +infinity when there is none. Only the
   * current target uses it as its flow-rate reset time.
   */
  private double d_tBestLocalTargetFirstChosen;
  /**
   * Sim time of the last getPath call. update() waits min_repath_dt after it before asking for
   * another evaluation.
   */
  private double d_tBestLocalTargetEvaluated;
  /**
   * Counts getPath calls since the last invalidate. When it is 1, the repath interval is scaled by
   * the agent's real-time modifier.
   */
  private int d_numEvals;
  /**
   * Occupant's total distance at the last invalidate. Cost comparisons use the distance covered
   * since then.
   */
  private double d_distTravelledLastReset;
  /**
   * Occupant's total distance at the last getPath or cache rebuild. The difference shrinks
   * path-length estimates and forces re-evaluation once it exceeds 1 mm.
   */
  private double d_prevDistTravelled;
  /** Edge filter built from the current room and the doors on the chosen local path. */
  private Predicate<WingedEdge> d_transientEdgeFilter;
  /**
   * Null until the first getPath or setRoom.
   */
  protected ANode d_room;
  /** This class tracks the last room visited. It's used to prevent the occupant from going
   * back and forth between two points.
   */
  private LocallyQuickest$Backtrack d_backtrack;
  

  /**
   * d_estimator must be assigned before invalidate(), which clears the estimator's memory.
   */
  public LocallyQuickest(OccAgent agent,LocalTimeEstimate estimator,IGlobalTarget globalTarget)
  {
    d_estimator=estimator;
    d_globalTarget=globalTarget;
    d_room=null; //Will initialize on first getPath() call.
    invalidate(agent,true);
    d_tLastMeshChange=0;
    // Until getPath runs, no room and no doors are given, and one-way doors are obeyed.
    d_transientEdgeFilter=getTransientEdgeFilter(null,Collections.EMPTY_SET,true);
    d_backtrack=new LocallyQuickest$Backtrack();
  }

  /**
   * Passes edges that are among fDoors or that acceptRoomEdges(fRoom) rejects, then wraps the
   * result with the danger filter using the one-way flag.
   */
  private static Predicate<WingedEdge> getTransientEdgeFilter(ANode fRoom,Set<ANode> fDoors,boolean fObeyOnewayDoors)
  {
    return EdgeFilters.filterDangerous(
        Predicates.or(
            EdgeFilters.filterDoors(Filters.accept(fDoors)),
            EdgeFilters.acceptRoomEdges(fRoom).negate()),
      fObeyOnewayDoors);
  }

  /** Invalidates cached data if it's out of date */
  public void checkCache(KB kb,OccAgent agent)
  {
    // Compares mesh modification times. A newer mesh drops the target caches and the global
    // target's data, but keeps the current target choice.
    if(kb.getMesh().dtModified()>d_tLastMeshChange)
    {
      d_localTargetInfo=null;
      d_validLocalTargets=null;
      //The mesh changed, so reset the distance reference point.
      d_prevDistTravelled=agent.getOcc().totalDistanceMeters;
      d_globalTarget.invalidate();
      d_tLastMeshChange=kb.getMesh().dtModified();
    }

  }

  /** Informs the path planner that the occupant crossed through the given door and entered room */
  @Override
  public void doorCrossed(double time,OccAgent agent,DoorQueue door)
  {
    // Before the first getPath the room is unknown, so there is nothing to track.
    if(d_room==null) return;

    assert d_room==door.getR1()||d_room==door.getR2();
    
    // The node on the far side of the door from the current room.
    ANode repAdjNode=door.getR1()==d_room ? door.getR2() : door.getR1();
    // A door whose two sides are the same room leaves all state unchanged.
    if(d_room!=repAdjNode)
    {
      Point3d doorPos=door.getNode().getNearestLocOnDoor(agent.getPos());
      assert doorPos!=null;
      // Fallback for when assertions are disabled.
      if(doorPos==null) doorPos=agent.getPos();
      // Must run before d_room changes and before invalidate(), because update() reads d_room, the
      // current target and the target info that invalidate() clears.
      d_backtrack.update(this,door, doorPos, repAdjNode);

      d_room=repAdjNode;
      invalidate(agent,true);
    }
  }

  /**
   * Drops the current target choice and the estimator memory. A full reset also drops the cached
   * target info, the valid targets and any pending global-target change flags. The cached best
   * path is kept.
   */
  public void invalidate(OccAgent agent,boolean fullReset)
  {
    d_prevBestLocalTarget=null;
    // +infinity means no target counts as chosen, so no flow-rate reset time applies.
    d_tBestLocalTargetFirstChosen=Double.POSITIVE_INFINITY;
    d_tBestLocalTargetEvaluated=Double.NEGATIVE_INFINITY;
    d_distTravelledLastReset=agent.getOcc().totalDistanceMeters;
    d_numEvals=0;
    d_estimator.clearAllMemory();
    if(fullReset)
    {
      d_localTargetInfo=null;
      d_validLocalTargets=null;
      d_globalTargetChanges=0;
    }
  }

  @Override
  public Predicate<WingedEdge> getTransientEdgeFilter(KB kb,OccAgent agent)
  {
    return d_transientEdgeFilter;
  }
  
  /**
   * Closed-triangle rejection is limited to d_room, or applies to every node while the room is
   * unknown.
   */
  private Predicate<PathChange> getPathPlanningFilter(KB kb,OccAgent agent)
  {
    return agent.generatePathFilter(kb,
        TriFilters.rejectClosed(d_room!=null ? Filters.accept(d_room) : Filters.acceptAll(ANode.class)),
        EdgeFilters.acceptAll(),PathFilterType.LOCAL);
  }

  private boolean isCurrTarget(ILocalTarget ltarget)
  {
    return ltarget.equals(d_prevBestLocalTarget);
  }
  
  /** Calculates the distance to the given target and updates the corresponding
   * values in the passed-in eval if it hasn't been calculated yet.
   */
  private void evalLocalPath(KB kb,OccAgent agent,ILocalTarget ltarget,
      LocallyQuickest$TargetEval tevalCurr, boolean allowCache,Map<ILocalTarget,LocallyQuickest$LQuickPath> paths)
  {
    // The paths map is a per-round cache and also holds null results, so an unreachable target is
    // computed once per round.
    if(paths.containsKey(ltarget)) return;
    LocallyQuickest$LQuickPath path;
    // Callers pass fAllEvaluated as allowCache, so true always recomputes. The stored path of the
    // current target is reused only when it is false.
    if(!isCurrTarget(ltarget) || allowCache
        || d_prevBestLocalTargetPath==null)
    {
      path=getLocalPath(kb,agent,ltarget);
    }
    else
      path=d_prevBestLocalTargetPath;
    paths.put(ltarget,path);
    // With no path, length and tail are infinite, so hasPath() is false and the target drops out
    // of testing.
    if(path==null)
      tevalCurr.setPathLength(Double.POSITIVE_INFINITY,LocallyQuickest$TargetEval.infiniteTailDist());
    else
      tevalCurr.setPathLength(path.getLocalLength(),
        path.tailDist!=null ? path.tailDist :LocallyQuickest$TargetEval.irrelevantTailDist());
  }
  
  /** Returns the intermediate path through this local target that takes the occupant to the global target.
   * Returns null if no such path exists */
  private LocallyQuickest$LQuickPath getLocalPath(KB kb,OccAgent agent,ILocalTarget ltarget)
  {
    // Precondition: ltarget has an entry in d_localTargetInfo.
    LocallyQuickest$TargetInfo tinfo=d_localTargetInfo.get(ltarget);
    return ltarget.getLocalPath(kb,agent,getPathPlanningFilter(kb, agent),tinfo.target,
        tinfo.tailInfo);
  }

  /**
   * Keeps a target only if its minimum tail distance is below maxLen, at least one tail point
   * passes the filter, and a local path exists. Target info with dropped tail points is replaced.
   * foutPaths receives every computed path, including nulls.
   */
  private List<ILocalTarget> getValidLocalTargets(Collection<ILocalTarget> col,double maxLen,
      Predicate<Pair<LocallyQuickest$TargetInfo,Estimate.PointToGoalDist>> filter,KB kb,OccAgent agent,
      Map<ILocalTarget,LocallyQuickest$LQuickPath> foutPaths)
  {
    List<ILocalTarget> filteredTargets=new ArrayList<>();

    for(ILocalTarget ltarget : col)
    {
      LocallyQuickest$TargetInfo tinfo=d_localTargetInfo.get(ltarget);
      // The only caller passes +infinity, so only targets with an infinite minimum tail distance
      // are skipped.
      if(maxLen<=tinfo.tailInfo.minDist.dist) continue;
      Estimate.DoorToGoalValue vals=tinfo.tailInfo;
      List<Estimate.PointToGoalDist> filteredTailPoints=new ArrayList<>(vals.dists.size());

      for(Estimate.PointToGoalDist p : vals.dists)
        if(filter.test(new Pair<>(tinfo,p)))
          filteredTailPoints.add(p);
      if(filteredTailPoints.isEmpty()) continue;
      // The replacement info starts with a fresh eval and no tail targets.
      if(filteredTailPoints.size()!=vals.dists.size())
      {
        Estimate.DoorToGoalValue newVals=new Estimate.DoorToGoalValue(vals.door1,vals.goal,
            true, filteredTailPoints);
        LocallyQuickest$TargetInfo newInfo=new LocallyQuickest$TargetInfo(
            tinfo.ltarget,tinfo.target,newVals);
        d_localTargetInfo.put(ltarget,newInfo);
      }

      if(!foutPaths.containsKey(ltarget))
        foutPaths.put(ltarget,getLocalPath(kb,agent,ltarget));
      // A target without a local path is excluded, but its null path stays in foutPaths.
      if(foutPaths.get(ltarget)==null) continue;

      filteredTargets.add(ltarget);
    }
    return filteredTargets;

  }
  
  /**
   * Returns whether getPath should run now. With a current target and no force, it waits
   * min_repath_dt after the last evaluation. For example, with min_repath_dt 1, a modifier of 0.5
   * and the first evaluation at t=10, it returns true from t=10.5, within 1e-6.
   */
  @Override
  public boolean update(KB kb, OccAgent agent,boolean fForceEval)
  {

    int doorChanges=d_globalTarget.isStatic(kb) ? 0 : d_globalTarget.update(kb, agent);
    // Flags accumulate until getPath consumes them.
    d_globalTargetChanges|=doorChanges;
    if(theUtil.testAny(doorChanges,1))
      invalidate(agent,true);

    if(d_prevBestLocalTarget!=null && !fForceEval)
    {
      double minRepathTime=kb.getParams().min_repath_dt;

      if(d_numEvals==1) //First evaluation uses a scaled repath interval.
        minRepathTime*=agent.d_realTimeModifier;
      double tNextRepath=d_tBestLocalTargetEvaluated+minRepathTime;
      return theUtil.ge(kb.getCurrentSimTime(), tNextRepath,1e-6);
    }

    return true;
  }

  /**
   * Candidates are every non-internal door of the node, the global target's own local targets, and
   * the doors out of the pickup nodes of transport levels reachable from the node's level. The set
   * removes duplicates only as far as equals allows.
   */
  private void getTargetsInRoom(KB kb,OccAgent agent,ANode node,Set<ILocalTarget> fouttargets)
  {
    for(ANode door : node.getDoors())
    {
      if(door.isInternalDoor()) continue;
      fouttargets.add(new LocalDoorTarget(door));
    }
    fouttargets.addAll(d_globalTarget.getLocalTargets(kb,agent,node));
    
    //Add the doors out of the pickup nodes of the transport levels reachable from this room's level.
    ElevatorModel emodel=kb.getElevatorModel();
    for(ElevatorLevel level : emodel.getTransportLevels(node.getElevatorLevel()))
    {
      for(ANode doorOut : level.pickupNode.getDoorsOutOfRoom())
        fouttargets.add(new LocalDoorTarget(doorOut,true));
    }
  }

  @Override
  public IPath getPath(KB kb,OccAgent agent,boolean fForceEval)
  {
    Occupant occ=agent.getOcc();
    // Flags are taken and cleared first, so changes arriving during this call are kept for the
    // next one.
    int changes=d_globalTargetChanges;
    d_globalTargetChanges=0;
    double tCurr=kb.getCurrentSimTime();
    // Counted and stamped before any early return, so even a failed call counts as an evaluation.
    d_numEvals++;
    d_tBestLocalTargetEvaluated=tCurr;

    // Runs before rebuilding, so a mesh change discards stale targets first.
    checkCache(kb,agent);
    
    // If the occupant changed rooms without doorCrossed, the actual room is adopted and everything
    // is fully reset.
    if(d_room==null)
      d_room=occ.curNode;
    else if(occ.curNode!=d_room)
    {
      System.err.printf("[0x9823ba] Occupant, %s, trying to get locally quickest path in wrong room.  Expected room %s, got room %s%nClearing backtrack prevention.%n",
          agent.getOcc().name,d_room,occ.curNode);
      d_room=occ.curNode;
      invalidate(agent,true);
    }
    assert d_room!=null;
    if(d_room==null)
    {
      System.err.printf("[0x8b0xfe] Occupant %s has null room%n",occ.name);
      return null;
    }
    

    // Bit 2 of the global-target flags forces the targets and the cached path to be rebuilt.
    if(theUtil.testAny(changes, 2))
    {
      d_localTargetInfo=null;
      d_prevBestLocalTargetPath=null;
      d_validLocalTargets=null;
    }

    // Filled only when one of the two caches must be rebuilt.
    Set<ILocalTarget> localTargets=Collections.EMPTY_SET;

    if(d_localTargetInfo==null || d_validLocalTargets==null)
    {
      localTargets=new LinkedHashSet<>();
      getTargetsInRoom(kb,agent,d_room,localTargets);
    }

    if(d_localTargetInfo==null)
    {
      assert d_globalTarget!=null;
      d_localTargetInfo=getLocalTargetEstimates(kb, agent, localTargets, d_globalTarget, occ.curNode, false);
    }

    if(d_validLocalTargets==null)
    {
      Map<ILocalTarget,LocallyQuickest$LQuickPath> paths=new HashMap<>();
      List<ILocalTarget> validTargets=Collections.EMPTY_LIST;
      // When the backtrack filter leaves no target, visited rooms are cleared and the search is
      // retried. Each clearBacktrack(false) call empties visited rooms before doors. The loop
      // stops once a target survives or the filter accepts everything.
      do
      {
        Predicate<Pair<LocallyQuickest$TargetInfo,Estimate.PointToGoalDist>> backtrackFilter=
            d_backtrack.getFilter(d_room);
        double distLimit=Double.POSITIVE_INFINITY;
        validTargets=getValidLocalTargets(localTargets, distLimit, backtrackFilter, kb, agent, paths);
        if(validTargets.isEmpty() && !Predicates.alwaysTrue(backtrackFilter))
          clearBacktrack(false);
        else
          break;
      }while(true);

      d_validLocalTargets=validTargets;
      
      //Remove anything that is not a valid target anymore
      d_localTargetInfo.keySet().retainAll(validTargets);

      if(d_prevBestLocalTarget!=null)
      {
        // A current target that is no longer valid loses its status, but the target info is kept.
        if(!d_validLocalTargets.contains(d_prevBestLocalTarget))
          invalidate(agent,false);
        else
          d_prevBestLocalTargetPath=paths.get(d_prevBestLocalTarget);
      }
      
      // Links each tail point to the other valid door targets whose door and direction appear on
      // that tail. Elevator doors are linked afterwards.
      for(Map.Entry<ILocalTarget,LocallyQuickest$TargetInfo> tartInfo : d_localTargetInfo.entrySet())
      {
        ILocalTarget lTarget=tartInfo.getKey();
        LocallyQuickest$TargetInfo infos=tartInfo.getValue();
        Map<Estimate.PointToGoalDist,Collection<ILocalTarget>> data=
            getLocalTargetsOnTails(lTarget, infos, d_validLocalTargets);
        data.entrySet().forEach((a) -> infos.addLocalTailTargets(a.getKey(), a.getValue()));
      }
      
      updateTailDataForLocalElevatorDoors(d_localTargetInfo,kb.getElevatorModel());
      
      // Relies on every valid target having a non-null path, which getValidLocalTargets
      // guarantees.
      initEvals(d_validLocalTargets, paths, d_localTargetInfo);
      // The evals are exact now, so the distance reference restarts here.
      d_prevDistTravelled=agent.getOcc().totalDistanceMeters;
    }

    LocallyQuickest$LQuickPath bestPath=null;

    //Get the best point to target and get the fastest path through it
    if(!d_validLocalTargets.isEmpty())
    {
      // A null result with a current target fully resets the planner, so the next call rebuilds
      // everything.
      LocallyQuickest$BestTarget best=getBestTarget(kb,agent,fForceEval);
      if(best!=null)
      {
        // The first-chosen time changes only when the target changes, so the flow-rate reset time
        // stays fixed while the same target is kept.
        if(!isCurrTarget(best.target))
        {
          d_prevBestLocalTarget=best.target;
          d_tBestLocalTargetFirstChosen=kb.getCurrentSimTime();
        }

        // Commits the evaluated clones. Targets not tested this round keep their old eval.
        for(Map.Entry<ILocalTarget,LocallyQuickest$TargetInfo> entry : d_localTargetInfo.entrySet())
        {
          LocallyQuickest$TargetEval peval=best.targetEvals.get(entry.getKey());
          if(peval!=null)
          {
            entry.getValue().eval=peval;
          }
        }
        bestPath=best.path;
        d_prevBestLocalTargetPath=bestPath;
      }
      else if(d_prevBestLocalTarget!=null)
        invalidate(agent,true);
    }

    IPath path=null;
    Set<ANode> usedDoors;
    // With no path, no doors are allowed, so only edges outside the room pass the transient
    // filter.
    if(bestPath==null)
      usedDoors=Collections.EMPTY_SET;
    else
    {
      path=bestPath.path;
      usedDoors=new IdentityHashSet<>();
      // The doors crossed by the chosen local path.
      for(TriEdge e : bestPath.edges)
        if(e.edge.isDoor())
          usedDoors.add(e.edge.getDoorNode());
    }

    // Rebuilt on every call, including when no path was found.
    d_transientEdgeFilter=getTransientEdgeFilter(d_room,usedDoors,agent.getOcc().obeyOnewayDoors);
    d_prevDistTravelled=agent.getOcc().totalDistanceMeters;
    
    if(agent.isSelected())
      kb.getProps().setDbg(agent.getOcc(),"LOCQUICKEST_TARGETINFO",(Serializable)d_localTargetInfo);
    
    return path;
  }

  /**
   * Only the current target gets a finite flow-rate reset time.
   */
  private double getLocalDelayEstimate(KB kb,OccAgent agent,ILocalTarget ltarget,double localDist,
      DoubleSupplier finishedTransportTime)
  {
    double tFlowrateReset=isCurrTarget(ltarget) ?
        d_tBestLocalTargetFirstChosen : Double.POSITIVE_INFINITY;
    return ltarget.getLocalDelayEstimate(kb, agent, d_estimator, tFlowrateReset, localDist, 
        d_localTargetInfo.get(ltarget).tailInfo,finishedTransportTime);
  }
  
  private double getLocalTravelTimeEstimate(KB kb,OccAgent agent,ILocalTarget ltarget,double localDist)
  {
    return ltarget.getLocalTravelTimeEstimate(kb, agent, d_estimator, localDist);
  }

  /**
   * Precondition: the target has info, and its tail knows the direction for this door.
   */
  private DoorDir getLocalDoorDirection(LocalDoorTarget ltarget)
  {
    ANode door=ltarget.door;
    DoorDir dir=d_localTargetInfo.get(ltarget).tailInfo.getDir(door);
    assert dir!=null;
    return dir;
  }

  /**
   * Memoized per round in pProgress, so each target is estimated once. Queue time is recomputed
   * only when needReEval accepts the target; otherwise the last known value is used. Travel time
   * is always recomputed. An infinite path gives infinite queue and travel times.
   */
  private LocallyQuickest$LocalTimeEstimateVal getLocalTimeEstimate(KB kb,OccAgent agent,ILocalTarget ltarget,
      LocallyQuickest$TargetEval eval,Predicate<ILocalTarget> needReEval,
      Map<ILocalTarget,LocallyQuickest$LocalTimeEstimateVal> pProgress,
      DoubleSupplier finishedTransportTime)
  {
    LocallyQuickest$LocalTimeEstimateVal res=pProgress.get(ltarget);
    if(res!=null) return res;
        
    double localDist=eval.pathLenEst;
    if(Double.isInfinite(localDist))
    {
      res=new LocallyQuickest$LocalTimeEstimateVal(Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY);
      pProgress.put(ltarget, res);
      return res;
    }

    double queueTime;
    if(needReEval.test(ltarget))
    {
      queueTime=getLocalDelayEstimate(kb,agent,ltarget,localDist,finishedTransportTime);
      // Written to this round's clone; getPath commits it only when a best target is found.
      eval.tLastEvaluated=kb.getCurrentSimTime();
      eval.queueTimeLastKnown=queueTime;
    }
    else queueTime=eval.queueTimeLastKnown;
    double travelTime=getLocalTravelTimeEstimate(kb,agent,ltarget,localDist);
    res=new LocallyQuickest$LocalTimeEstimateVal(queueTime,travelTime);
    pProgress.put(ltarget,res);
    return res;
  }

  /**
   * Get the target minimizing a cost function.
   * 
   * @param kb
   * @param agent
   * @param targets the targets to compare
   * @param evals evaluation data of each target
   * @param pDistData local time estimates of each target
   * @param extraTargets if not null and the best target is not the current one, filled with all targets
   *                     that compare better than the current target
   * @return the lowest cost target
   */
  private ILocalTarget getLowestCostTarget(KB kb,OccAgent agent,Collection<? extends ILocalTarget> targets,
      Map<ILocalTarget,LocallyQuickest$TargetEval> evals,
      Map<ILocalTarget,LocallyQuickest$LocalTimeEstimateVal> pDistData,
      List<ILocalTarget> extraTargets)
  {
    LocallyQuickest$TargetCostComparer prevBest=null;
    
    ArrayList<LocallyQuickest$TargetCostComparer> tracks=new ArrayList<>();
    // The same value is used for every target in this comparison.
    double distTraveledSoFar=agent.getOcc().totalDistanceMeters-d_distTravelledLastReset;
    for(ILocalTarget target : targets)
    {
      final LocallyQuickest$TargetEval eval=evals.get(target);

      double localDist=eval.pathLenEst;
      // The agent counts as already at the target. For example, 0.2 m with a radius of 0.25
      // becomes 0.
      if(localDist<agent.getGeometryRadius())
        localDist=0;

      LocallyQuickest$LocalTimeEstimateVal pdist=pDistData.get(target);

      // Subtracting the stopping time, floored at 0, lowers the current target's cost compared
      // with the others.
      if(isCurrTarget(target))
      {
        //For the current target, subtract the time it takes to stop from the travel time.
        double currVel=agent.getVel().length();
        double stopTime=OccAgent.calcStopTime(currVel, agent.getMaxStopAccel(kb));
        pdist=new LocallyQuickest$LocalTimeEstimateVal(pdist.getLocalTimeEstimate().v1,
            Math.max(0,pdist.getLocalTimeEstimate().v2-stopTime));
      }
      
      //Special case: an elevator door leading from a non-elevator room onto an elevator level
      //gets no queue time, keeping its previous travel time as the transport door estimate.
      ANode curNode=agent.getOcc().curNode;
      if(target instanceof LocalDoorTarget && ((LocalDoorTarget)target).door.isElevatorDoor()
          && curNode.getElevatorLevel()==null)
      {
        ANode otherSide=((LocalDoorTarget)target).door.doorQueue.getAdjNode(curNode);
        if(otherSide!=null && otherSide.getElevatorLevel()!=null)
        {
          // Applies only when the occupant can still wait for the elevator. The TRANSPORT_DOOR
          // entry is what compareTo reads for transport doors while the occupant is off a
          // transport node.
          if(agent.getOcc().elevatorWaitTime.canWait())
          {
            double travelTime=d_estimator.getTravelTime(kb, agent, localDist);
            pdist=new LocallyQuickest$LocalTimeEstimateVal(0, Math.max(0, travelTime),
                Collections.singletonMap(LocallyQuickest$AdditionalTimeEstType.TRANSPORT_DOOR,
                    new Pair<>(0.0,pdist.getLocalTimeEstimate().v2)));
          }
        }
      }

      // Tie-break bits: on equal cost the higher value wins. For example, a global target (4)
      // beats a current target with no tail targets (3).
      int priority=0;
      final int CURR_TARGET=1;
      final int NO_TAIL_TARGETS=1<<1;
      final int GLOBAL_TARGET=1<<2;
      if(isCurrTarget(target))
        priority|=CURR_TARGET;
      if(d_localTargetInfo.get(target).getLocalTailTargets(eval.tailDist).isEmpty())
        priority|=NO_TAIL_TARGETS;
      if(isGlobalTarget(target))
        priority|=GLOBAL_TARGET;
      LocallyQuickest$TargetCostComparer newTrack=new LocallyQuickest$TargetCostComparer(kb,agent,target,priority,
          distTraveledSoFar,localDist,pdist,eval);
      tracks.add(newTrack);
      // The current target's track, used later to list the targets that beat it.
      if(prevBest==null && target.equals(d_prevBestLocalTarget))
        prevBest=newTrack;
      if(KB.DEBUG_PATHS && agent.isSelected())
        System.out.printf("%s's location through %s:%n",agent.getOcc().name,target!=null ? target.toString() : null);
    }

    // Sorted by tail distance. The reverse scan below replaces the best only when compareTo is
    // negative. compareTo returns -1 on full ties, so exact ties resolve toward the shorter tail.
    Collections.sort(tracks,new Comparator<LocallyQuickest$TargetCostComparer>()
    {
      @Override
      public int compare(LocallyQuickest$TargetCostComparer o1,LocallyQuickest$TargetCostComparer o2)
      {
        return Double.compare(o1.targetEval.getTailDist(),o2.targetEval.getTailDist());
      }

    });

    if(agent.isSelected())
      kb.getProps().setDbg(agent.getOcc(),"LOCQUICKEST_TARGETCOSTS", (Serializable)tracks);

    // Callers pass at least two targets; an empty list would throw here.
    LocallyQuickest$TargetCostComparer bestCost=tracks.get(tracks.size()-1);
    for(int i=tracks.size()-2;i>=0;i--)
      if(tracks.get(i).compareTo(kb,agent,d_prevBestLocalTarget,bestCost)<0)
        bestCost=tracks.get(i);
    // Contenders are listed only when the current target lost.
    if(extraTargets!=null && d_prevBestLocalTarget!=null && !bestCost.target.equals(d_prevBestLocalTarget))
    {
      assert prevBest!=null;
      //Get all targets which are better than d_prevBestLocalTarget
      for(LocallyQuickest$TargetCostComparer track : tracks)
      {
        if(track==prevBest) continue;
        if(track.compareTo(kb,agent,d_prevBestLocalTarget,prevBest)<0)
          extraTargets.add(track.target);
      }
      assert !extraTargets.isEmpty();
    }

    if(KB.DEBUG_PATHS && agent.isSelected())
      System.out.printf("**** Selected Door: %s ****%n",bestCost.target.toString());

    return bestCost.target;
  }

  /** Calculates the next time the given target should be evaluated.
   * 
   * @param kb the Knowledge Base
   * @param agent the agent doing the pathfinding
   * @param target the local target being evaluated
   * @param dir the recent direction the occupant has been moving through the room,
   *            or null if we don't have one.
   * @param tLastEvaluated the last time the target was evaluated before
   * @return The expected next time the specified target should be evaluated
   */
  private double getNextQueueEvalTime(KB kb, OccAgent agent, ILocalTarget target,Vector3d dir,double tLastEvaluated)
  {
    // The current target, or any target when no direction is known, is re-evaluated every round.
    if(dir==null || target.equals(d_prevBestLocalTarget))
      return kb.getCurrentSimTime();
    Vector3d targetDir=getNaiveDir(kb,agent,target);
    double dot=dir.dot(targetDir);
    if(dot>=0)
      //If we're moving towards this target, re-evaluate immediately
      return kb.getCurrentSimTime();
    //Wait between the min and max repath time, depending on the occupant's relative speed.
    double deltat=theUtil.lerp(kb.getParams().min_repath_dt, kb.getParams().max_repath_dt,
        agent.getAverageSpeedAlongPath(kb, kb.getParams().local_speed_avg_time)/agent.getOcc().maxVel);
      // Lerps between min_repath_dt and max_repath_dt by the ratio of average speed to max speed.
      // For example, min 1, max 5 and a ratio of 0.6 give 3.4 s after the last evaluation.
      return tLastEvaluated+deltat;
  }

  /** Gets the normalized naive direction from the agent to the target.
   * 
   * @param kb the sim's KB
   * @param agent the agent
   * @param target the target to be examined
   * @return normalized direction towards the target
   */
  private Vector3d getNaiveDir(KB kb,OccAgent agent,ILocalTarget target)
  {
    // The tiny epsilon guards against a zero-length vector when the agent is already at the
    // target.
    Vector3d toDoor=target.getNaiveDistanceVec(kb, agent, d_room);
    Util.safeNormalize(toDoor,0.000_000_001);
    return toDoor;
  }
  
  /** Get a list of all targets that should be checked during this step of the pathplanner.
   *
   * @param fAllEvaluated true if tested paths should be recalculated
   * @param fDistTravelled the distance travelled since the last update
   * @param fTargetEvals filled with a copy of each target's eval
   * @param foutPaths filled with any calculated paths
   * @return A list of all targets that should be evaluated
   */
  private List<ILocalTarget> getInitialTestTargets(KB kb,OccAgent agent,boolean fAllEvaluated, double fDistTravelled,
        Map<ILocalTarget,LocallyQuickest$TargetEval> fTargetEvals,
        Map<ILocalTarget,LocallyQuickest$LQuickPath> foutPaths)
  {
    for(ILocalTarget target : d_validLocalTargets)
    {
      // Works on a clone, so updated estimates are committed only in getPath when a best target is
      // found.
      LocallyQuickest$TargetEval eval=d_localTargetInfo.get(target).eval.clone();
      fTargetEvals.put(target,eval);
      // The value returned is used as the straight-line distance to the target.
      double naiveDist=Util.safeNormalize(target.getNaiveDistanceVec(kb,agent,d_room),0.000_000_001);
      eval.updatePathLenEst(naiveDist,fDistTravelled);
    }
    return getTestTargets(kb,agent,d_validLocalTargets,fAllEvaluated,false,
        fTargetEvals,foutPaths);

  }

  /**
   * Breadth-first search from baseTargets. Exact paths are computed for the current target, and
   * for inexact estimates when includeApproximate is set. Targets that keep a path are returned,
   * and their tail targets are queued once each. Precondition: evals has an entry for every target
   * reached.
   */
  private List<ILocalTarget> getTestTargets(KB kb,OccAgent agent,Collection<? extends ILocalTarget> baseTargets,
      boolean fAllEvaluated,boolean includeApproximate,
      Map<ILocalTarget,LocallyQuickest$TargetEval> evals,Map<ILocalTarget,LocallyQuickest$LQuickPath> paths)
  {
    Deque<ILocalTarget> copyQueue=new ArrayDeque<>(baseTargets);
    Set<ILocalTarget> debugSeen=new HashSet<>(copyQueue);
    List<ILocalTarget> tests=new ArrayList<>(evals.size());
    //Also test any targets found down the tails of tested targets.
    while(!copyQueue.isEmpty())
    {
      ILocalTarget target=copyQueue.removeFirst();
      LocallyQuickest$TargetEval eval=evals.get(target);
      if(target.equals(d_prevBestLocalTarget)
          || (includeApproximate && !eval.isLenEstExact()))
      {
        evalLocalPath(kb,agent,target,eval,fAllEvaluated,paths);
      }
      if(eval.hasPath())
      {
        tests.add(target);
        //Add any tail test points
        for(ILocalTarget tailTarget : d_localTargetInfo.get(target).getLocalTailTargets(eval.tailDist))
          if(debugSeen.add(tailTarget))
            copyQueue.addLast(tailTarget);
      }
    }
    return tests;
  }
  
  /**
   * Returns 0 unless the occupant is in a transport node whose elevator is open. Otherwise it
   * returns the largest estimated empty time over the current level's pickup-node doors.
   */
  private double calcTransportFinishedDelay(KB kb,OccAgent agent)
  {
    //Check the elevator level.
    if(!agent.getOcc().curNode.isTransportNode())
      return 0;
    Elevator elevator=agent.getOcc().curNode.getElevatorLevel().getElevator();
    if(!elevator.isOpen())
      return 0;
    
    double delay=0;
    ElevatorLevel level=elevator.getCurrentLevel();
    for(ANode door : level.pickupNode.getDoors())
    {
      DoorDir dir=door.doorQueue.getDir(level.pickupNode);
      dir=dir.opposite();
      double doorEmptyTime=d_estimator.getEmptyTime(kb, door, dir);
      if(doorEmptyTime>delay)
        delay=doorEmptyTime;
    }

    return delay;
  }

  /**
   * Returns null when no usable target exists. getPath then fully resets.
   */
  private LocallyQuickest$BestTarget getBestTarget(KB kb,OccAgent agent,boolean fAllEvaluated)
  {
    double distTravelledSinceLastCheck=agent.getOcc().totalDistanceMeters-d_prevDistTravelled;
    // Moving more than 1 mm forces paths to be recomputed.
    fAllEvaluated|=distTravelledSinceLastCheck>0.001;
    Map<ILocalTarget,LocallyQuickest$LQuickPath> paths=new HashMap<>();
    Map<ILocalTarget,LocallyQuickest$TargetEval> evals=new HashMap<>();
    List<ILocalTarget> testTargets=getInitialTestTargets(kb,agent,fAllEvaluated,distTravelledSinceLastCheck,evals,paths);
    // A current target whose path was lost ends the round with no result.
    if(testTargets.isEmpty() || (d_prevBestLocalTarget!=null && paths.get(d_prevBestLocalTarget)==null))
    {
      return null;
    }

    // This is the naive direction to the current target, not a measured velocity.
    Vector3d prevDir=d_prevBestLocalTarget==null ? null : getNaiveDir(kb,agent,d_prevBestLocalTarget);

    // Targets whose queue time is due for re-estimation this round.
    Set<ILocalTarget> fieldGoTargets=new IdentityHashSet<>();
    for(ILocalTarget target : testTargets)
    {
      double dNextDelta=getNextQueueEvalTime(kb,agent, target,
          prevDir,evals.get(target).tLastEvaluated);
      if(theUtil.ge(kb.getCurrentSimTime(), dNextDelta,1e-6))
        fieldGoTargets.add(target);
    }
    Predicate<ILocalTarget> filter=Filters.accept(fieldGoTargets);
    // The transport delay is computed lazily, at most once per round.
    CachedValue transportFinishedTime=new CachedValue();
    DoubleSupplier finishedTransportTime=() -> (Double) transportFinishedTime.unsafeGet(() -> calcTransportFinishedDelay(kb,agent));

    List<ILocalTarget> extraTargets=new ArrayList<>();
    ILocalTarget initialTarget=getBestTarget(kb, agent, testTargets, true, evals, filter,extraTargets,
        finishedTransportTime);


    // The second pass passes updatePrevEstimates false, so the estimator is updated only once per
    // round.
    if(d_prevBestLocalTarget!=null && (initialTarget==null || !isCurrTarget(initialTarget)))
    {
      //Re-check the previous target together with the targets that beat it.
      assert !extraTargets.isEmpty();
      extraTargets.add(d_prevBestLocalTarget);
      Collection<? extends ILocalTarget> tests=getTestTargets(kb,agent,extraTargets, fAllEvaluated,true,evals,paths);
      assert !tests.isEmpty();
      initialTarget=getBestTarget(kb,agent,tests,false,evals,
          Predicates.alwaysTrue(),null,finishedTransportTime);
    }
    if(initialTarget==null) return null;

    // Uses the cached path when this round already computed it.
    evalLocalPath(kb,agent,initialTarget,evals.get(initialTarget),fAllEvaluated,paths);
    assert paths.containsKey(initialTarget);
    LocallyQuickest$LQuickPath bestPath=paths.get(initialTarget);
    if(bestPath==null)
    {
      return null;
    }
    
    if(agent.isSelected())
    {
      kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_BEST", (Serializable)initialTarget);
      kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETEVALS", (Serializable)evals);
    }

    return new LocallyQuickest$BestTarget(initialTarget,bestPath,evals);
  }

  /** Finds the target with the lowest cost to the goal.
   * 
   * @param kb the Knowledge Base
   * @param agent the agent doing the pathfinding
   * @param targets the targets to search
   * @param updatePrevEstimates true if the estimator should be updated with the targets
   * @param evals targets' evaluation data
   * @param filter predicate determining whether or not a target's queue time should be re-evaluated
   * @param foutcontenders if not null, filled with targets that beat the current target
   * @param finishedTransportTime supplier of the delay until the current transport finishes
   * @return the target with the lowest cost
   */
  private ILocalTarget getBestTarget(KB kb,OccAgent agent,Collection<? extends ILocalTarget> targets,
      boolean updatePrevEstimates,
      Map<ILocalTarget,LocallyQuickest$TargetEval> evals, Predicate<ILocalTarget> filter,
      List<ILocalTarget> foutcontenders,
      DoubleSupplier finishedTransportTime)
  {
    // Precondition: at least one target.
    assert !targets.isEmpty();
    
    // A single target is returned without time estimates, so its queue time is not refreshed and
    // the estimator is not updated.
    if(targets.size()==1) return targets.iterator().next();
    
    int infintiteCount=0;
    Map<ILocalTarget,LocallyQuickest$LocalTimeEstimateVal> timeEsts=new HashMap<>();
    for(ILocalTarget target : targets)
    {
      LocallyQuickest$LocalTimeEstimateVal initNode=getLocalTimeEstimate(kb,agent,target,
        evals.get(target),filter,timeEsts,finishedTransportTime);
      if(Double.isInfinite(initNode.getLocalTimeEstimate().v1))
        infintiteCount++;
    }
      
    // Only the first pass updates the estimator.
    if(updatePrevEstimates)
    {
      //Clear the estimator's history if all the estimates are infinite.
      if(infintiteCount==targets.size())
        d_estimator.clearAllMemory();
      d_estimator.updateEstimates(kb,targets);
    }

    //Add the queue times of the tail targets to each target's queue time.
    for(ILocalTarget target : targets)
    {
      Collection<ILocalTarget> tailTargets=d_localTargetInfo.get(target).getLocalTailTargets(
          evals.get(target).tailDist);
      if(tailTargets.isEmpty()) continue;

      LocallyQuickest$LocalTimeEstimateVal initVal=timeEsts.get(target);
        
      for(ILocalTarget tailTarget : tailTargets)
      {
        LocallyQuickest$LocalTimeEstimateVal tailNode=getLocalTimeEstimate(kb, agent, tailTarget,
            evals.get(tailTarget),filter, timeEsts,finishedTransportTime);
        // For example, a queue of 2 s plus tail queues of 3 s and 1 s gives 6 s. A tail target
        // summed earlier in this loop contributes its already-summed value.
        initVal.setQueueTime(initVal.getLocalTimeEstimate().v1+tailNode.getLocalTimeEstimate().v1);
      }
    }

    ILocalTarget bestLTarget=getLowestCostTarget(kb,agent,targets,evals,timeEsts,foutcontenders);

    return bestLTarget;
  }

  /** Builds the target info of each candidate local target.
   * 
   * @param kb
   * @param agent
   * @param candidates the local targets
   * @param target the global target
   * @param curnode the occupant's current node
   * @param fDebugOut true to print the resulting map
   */
  private Map<ILocalTarget,LocallyQuickest$TargetInfo> getLocalTargetEstimates(KB kb,OccAgent agent,
      Collection<ILocalTarget> candidates,
      IGlobalTarget target,ANode curnode,boolean fDebugOut)
  {
    // Global-target targets get zero-length tails at once. Door targets request tails
    // asynchronously and are joined afterwards, so in map order the global targets come first.
    Map<ILocalTarget,LocallyQuickest$TargetInfo> localDistMap=new LinkedHashMap<>();
    List<LocallyQuickest$LTargetFuture> futures=new ArrayList<>(candidates.size());
    for(ILocalTarget ltarget : candidates)
    {
      if(d_globalTarget.isLocalTarget(ltarget))
      {
        Estimate.DoorToGoalValue initValue;
        if(ltarget instanceof LocalDoorTarget)
        {
          LocalDoorTarget doorTarget=(LocalDoorTarget)ltarget;
          initValue=Estimate.DoorToGoalValue.zeroPath(doorTarget.door,
            PathGen.newDoorGoal(doorTarget.door),curnode);
        }
        else
        {
          initValue= new Estimate.DoorToGoalValue(null, null, true,
              Collections.singletonList(new Estimate.PointToGoalDist(null,0.5,0,0,null
                  ,null,new TriPoint[0],Collections.EMPTY_LIST)));
        }
        localDistMap.put(ltarget, new LocallyQuickest$TargetInfo(ltarget, d_globalTarget, initValue));
        continue;
      }
      assert ltarget instanceof LocalDoorTarget;
      ANode node=curnode;
      // On a transport node, the door's adjacent node on the same elevator is used when one
      // exists.
      if(curnode.isTransportNode())
      {
        //See if we can find the door node which contains this local door
        Elevator elevator=curnode.getElevatorLevel().getElevator();
        node=((LocalDoorTarget)ltarget).door.getAdjacentNodes().stream().filter((t)->t.isTransportNode() &&
          t.getElevatorLevel().getElevator()==elevator).findFirst().orElse(node);
      }
      Future<Estimate.DoorToGoalValue> future=d_globalTarget.getDistFromLocalTarget(kb, agent,
          (LocalDoorTarget)ltarget,node);
      futures.add(new LocallyQuickest$LTargetFuture((LocalDoorTarget)ltarget,future));
    }
    // Blocks until each estimate completes, in request order.
    for(LocallyQuickest$LTargetFuture future : futures)
      localDistMap.put(future.ltarget, new LocallyQuickest$TargetInfo(future.ltarget,d_globalTarget,
          get(future.future)));
    if(fDebugOut)
    {
      kb.getParams().out.println("Door to Goal Distance Map for Selected Agent:");
      printDoorToGoalDist(localDistMap,kb.getParams().out);
    }
    return localDistMap;
  }

  /**
   * Any exception or error from the future is rethrown wrapped in a RuntimeException.
   */
  private static <T>T get(Future<T> future)
  {
    try {return future.get();
    } catch (Throwable ex) {throw new RuntimeException(ex);}
  }


  private void printDoorToGoalDist(Map<ILocalTarget,LocallyQuickest$TargetInfo> localTargetDistData,PrintStream pout)
  {
    for(ILocalTarget ltarget : localTargetDistData.keySet())
    {
      LocallyQuickest$TargetInfo tinfo=localTargetDistData.get(ltarget);
      String ltargetStr=ltarget.toString();
      String gtargetStr=tinfo.target.toString();
      pout.printf("localTarget=%s; globalTarget=%s; min_tail_dist=%.2f%n",ltargetStr,gtargetStr,tinfo.tailInfo.minDist.dist);
    }
    pout.printf("%n");
  }

  /**
   * Builds an identity map from each tail point to the other door targets whose door, in that
   * target's own direction, is used on the tail. Returns an empty map when nothing matches.
   */
  private Map<Estimate.PointToGoalDist,Collection<ILocalTarget>> getLocalTargetsOnTails(
      ILocalTarget ltarget,LocallyQuickest$TargetInfo tinfo,Collection<ILocalTarget> potentialTargets)
  {
    Map<Estimate.PointToGoalDist,Collection<ILocalTarget>> res=new IdentityHashMap<>();
    for(Estimate.PointToGoalDist pdist : tinfo.tailInfo.dists)
    {

      ArrayList<ILocalTarget> utargets=new ArrayList<>();
      Set<Pair<ANode,DoorDir>> tails=pdist.usedDoors;
      for(ILocalTarget target : potentialTargets)
      {
        if(!(target instanceof LocalDoorTarget) || target.equals(ltarget))
          continue;
        LocalDoorTarget dtarget=(LocalDoorTarget)target;
        DoorDir dir=getLocalDoorDirection(dtarget);
        if(tails.contains(new Pair<>(dtarget.door,dir)))
          utargets.add(target);
      }
      if(utargets.isEmpty())
        continue;
      utargets.trimToSize();
      res.put(pdist,utargets);
    }
    return res.isEmpty() ? Collections.emptyMap() : res;
  }
  
  /**
   * If several local targets enter the same elevator, only the last one in map order is kept as
   * that elevator's door.
   */
  private void updateTailDataForLocalElevatorDoors(Map<ILocalTarget,LocallyQuickest$TargetInfo> ltargets,
      ElevatorModel em)
  {
    //Any local target whose tail enters an elevator that a local elevator door also enters
    //gets that elevator door added to its tail targets.
    Map<Elevator,ILocalTarget> potentialElevatorDoors=new HashMap<>();
    for(Map.Entry<ILocalTarget,LocallyQuickest$TargetInfo> ltargetEntry : ltargets.entrySet())
    {
      Optional<Elevator> enteringElevator=getEnteringElevator(em,ltargetEntry.getKey());
      if(enteringElevator.isPresent())
        potentialElevatorDoors.put(enteringElevator.get(), ltargetEntry.getKey());
    }
    if(potentialElevatorDoors.isEmpty()) return;
    
    for(Map.Entry<ILocalTarget,LocallyQuickest$TargetInfo> ltargetEntry : ltargets.entrySet())
    {
      for(Estimate.PointToGoalDist dist : ltargetEntry.getValue().tailInfo.dists)
      {
        // Each elevator is handled once per tail point.
        for(Elevator elevator : dist.usedDoors.stream().map((t)->getEnteringElevator(em, t.v1, t.v2))
          .filter((t)->t.isPresent()).map((t)->t.get())
          .filter((t)->potentialElevatorDoors.containsKey(t))
          .collect(Collectors.toCollection(LinkedIdentityHashSet::new)))
        {
          ILocalTarget toAdd=potentialElevatorDoors.get(elevator);
          // A target is never added to its own tail.
          if(toAdd==ltargetEntry.getKey()) continue;
          ltargetEntry.getValue().addLocalTailTargets(dist,Arrays.asList(toAdd));
        }
      }
    }
  }

  private Optional<Elevator> getEnteringElevator(ElevatorModel elevatorModel,ILocalTarget localTarget)
  {
    if(localTarget instanceof LocalDoorTarget)
      if(((LocalDoorTarget)localTarget).door.isElevatorDoor())
      {
        DoorDir dir=getLocalDoorDirection((LocalDoorTarget)localTarget);
        return getEnteringElevator(elevatorModel,((LocalDoorTarget)localTarget).door,dir);
      }
    return Optional.empty();
  }

  /**
   * Empty unless the door's destination in this direction is a transport node.
   */
  private static Optional<Elevator> getEnteringElevator(ElevatorModel emodel,ANode door,DoorDir dir)
  {
    Optional<Elevator> res=Optional.empty(); 
    ANode door2=DoorDir.getDest(door, dir);
    if(door2!=null && door2.isTransportNode())
    {
      res=Optional.of(door2.getElevatorLevel().getElevator());
    }
    return res;
  }

  /**
   * Precondition: every valid target has a non-null path.
   */
  private void initEvals(Collection<ILocalTarget> validTargets,Map<ILocalTarget,LocallyQuickest$LQuickPath> paths,
      Map<ILocalTarget,LocallyQuickest$TargetInfo> localTargets)
  {
    for(ILocalTarget target : validTargets)
    {
      LocallyQuickest$TargetInfo t=localTargets.get(target);
      LocallyQuickest$LQuickPath path=paths.get(target);
      assert path!=null;
      t.eval.setPathLength(path.getLocalLength(),path.tailDist!=null ? path.tailDist :
        LocallyQuickest$TargetEval.irrelevantTailDist());
    }
  }

  private boolean isGlobalTarget(ILocalTarget ltarget)
  {
    return d_globalTarget.isLocalTarget(ltarget);
  }

  /**
   * With false, visited rooms are cleared first, and doors only when no rooms were recorded. True
   * clears both.
   */
  public void clearBacktrack(boolean clearDoors)
  {
    if(d_backtrack!=null)
      d_backtrack.clearNextBacktrack(clearDoors);
  }

  /** Returns the total time it takes to traverse the given path
   * 
   * @param occupant the occupant traversing the path
   * @param tail the path points
   */
  public static double convertTailPathToTime(Occupant occupant,TriPoint[] tail)
  {
    // A tail with fewer than two points takes no time.
    if(tail==null || tail.length==0)
      return 0;

    double tTraversePath=0;
    for(int i=0;i<tail.length-1;i++)
    {
      TriPoint p1=tail[i];
      TriPoint p2=tail[i+1];
      //A step between connected transport doors costs the elevator's open and travel time.
      //Otherwise, divide distance by speed.
      Optional<ElevatorLevel> p2Level;
      // A step between connected transport doors costs the level's open time, plus the elevator's
      // open time, plus the travel time between the levels.
      if(p1.getEdge().isTransportDoor() && p1.tri.node.isTransportNode() &&
        p2.getEdge()!=null && p2.getEdge().isTransportDoor() &&
        (p2Level=p2.getEdge().getDoorNode().getConnectedElevatorLevel()).isPresent())
      {
        ElevatorLevel p1Level=p1.tri.node.getElevatorLevel();
        double tTravel=p1Level.openTime+p1Level.getElevator().getOpenTime()+
          p1Level.getTravelTimeTot(p2Level.get());
        tTraversePath+=tTravel;
      } else
      {
        // Uses the speed in p1's node, which depends on the occupant's standing preference on
        // moving terrain.
        tTraversePath+=p1.p.distance(p2.p)/
          p1.tri.node.getSpeedModifier().
          getAbsoluteSpeed(occupant.maxVel,!occupant.movingTerrainPref.standing);
      }
    }

    return tTraversePath;
  }

  
  @Override
  public void setRoom(ANode room, OccAgent agent)
  {
    // An unchanged room keeps all cached state.
    if(room!=d_room)
    {
      d_room=room;
      invalidate(agent,true);
    }
  }

  @Override
  public IPathPlanner.IStatus getStatus(KB kb, OccAgent agent)
  {
    // Always returns null.
    return null;
  }

}
