/*
 * Simulates one occupant's movement through the navigation mesh, wrapping an Occupant record that
 * holds the live state. Each step runs in two phases: preMove asks the AI core, or a lost fallback
 * core, for a seek curve and a Steer, and the updator turns them into an UpdatePacket kept in
 * d_nextLoc. calcTravel is the packet builder here: it limits acceleration and turning, slides
 * along walls and neighbours, and clips travel at edge crossings, boundary hits, predicted agent
 * collisions and queueable doors. update then commits the packet to the Occupant, passes doors,
 * enters or re-enters door queues, calls elevators and runs the steer's post operation. Static
 * helpers supply kinematic formulas and a maximum speed that combines terrain, slope, speed
 * modifiers, density and smoke.
 */
package inferno.sim;

import common.data.SpeedInSmoke;
import common.data.SpeedInSmoke.FuncType;
import common.data.SpeedInSmoke.Mode;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IIdentifiable;
import inferno.data2.Mesh;
import inferno.data2.CrossedEdgesException;
import inferno.data2.EdgeCrossing;
import inferno.data2.EdgeCrossing.Type;
import inferno.data2.EdgeDist;
import inferno.data2.OccLocator;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.PathSpeedHistory;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.SpeedModifier;
import inferno.data2.SplitEdge;
import inferno.data2.StepDir;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.Tri.PointTest;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.ControlledOccGoal$Controls;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IIdleGoal;
import inferno.data2.ai.IProgressNote;
import inferno.elevator.Elevator;
import inferno.elevator.Elevator.Direction;
import inferno.elevator.ElevatorGoal;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.BehaviorSim$BehaviorInProgress;
import inferno.sim.OccProfileSim$CompRestrictions;
import inferno.sim.ai.AiUtil;
import inferno.sim.ai.IAiCore;
import inferno.sim.ai.LostAiCore;
import inferno.sim.ai.ReqAssistedByAiCore;
import inferno.sim.ai.SevereInjuryAiCore;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.RandomAccess;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;
import inferno.sim.steering.PathFollow$Status;

/**
 * This is where most of the "physics" of agent traversal is defined.
 *
 */
public class OccAgent implements IIdentifiable, IAgent, Serializable {

  static final long serialVersionUID = 1l;

  /**
   * True unless the system property OccAgent.COLLIDE_ALWAYS is set. getEdgeCrossings passes it as
   * visibleOnly, so a neighbour clips travel only when isVisible finds an unobstructed sight line
   * to it.
   */
  public static final boolean COLLIDE_ONLY_IF_VISIBLE =
      System.getProperty("OccAgent.COLLIDE_ALWAYS") == null;

  /**
   * When the system property is present, calcNextUpdate uses the per-agent offset grid even in
   * runs that are not realtime.
   */
  private static final boolean RANDOM_STEER_OFFSET =
      System.getProperty("OccAgent.RANDOM_STEER_OFFSET") != null;

  private static final Logger LOGGER = Logger.getLogger(OccAgent.class.getName());

  private static final boolean TEST_ENGINE_THREAD_CRASH = false;
  private static final boolean TEST_NONENGINE_THREAD_CRASH = false;

  /**
   * Status stored in the packet when the steering has no PathFollow, so d_pathFollowStatus is
   * never left null after an update.
   */
  private static final PathFollow$Status IDLING_STATUS =
      new PathFollow$Status(null, 0, null);

  public static final boolean USE_NONLINEAR_ACCEL = false;

  public static final double MIN_COMFORT = 0.01;

  /**
   * One shared updator that the constructor assigns to every new agent; setUpdator can replace it
   * per agent.
   */
  public static final IUpdator DEFAULT_UPDATOR = new DefaultUpdator();

  public static final double DIST_TO_WALL_TOL = 0.001;

  /**
   * Horizontal plane through the origin, used to flatten orientation vectors onto XY.
   */
  private static final Plane3d Z_PLANE = new Plane3d(new Vector3d(0, 0, 1),
      new Point3d(0, 0, 0));

  /**
   * Passed to getMaxVel so that both the limiting speed modifiers and the smoke cap apply.
   */
  public static final EnumSet<TransientSpeedLimiters> ALL_TRANSIENT_LIMITERS =
      EnumSet.allOf(TransientSpeedLimiters.class);

  /**
   * Passed to getMaxVel to drop the transient limiters: a limiting speed modifier is replaced by
   * the identity and the smoke cap is skipped.
   */
  public static final EnumSet<TransientSpeedLimiters> NO_TRANSIENT_LIMITERS =
      EnumSet.noneOf(TransientSpeedLimiters.class);

  /**
   * The occupant record that every committed state change is written to; the agent never replaces
   * it.
   */
  private final Occupant d_occ;
  /**
   * Primary decision maker; it is used unless d_lostAiCore is set, and several accessors check the
   * lost core first.
   */
  private transient IAiCore d_aiCore;
  /**
   * Non-null while the agent is lost. It is installed by initNonVehicle or by update when a packet
   * carries a different core.
   */
  private transient LostAiCore d_lostAiCore;
  /**
   * Steer from the last committed packet; getAvoidOcc and getAvoidOccs read its avoidOccs.
   */
  private transient Steer d_lastSteer = null;
  /**
   * Seek curve from the last committed packet or from init; its tangent at parameter 0 gives the
   * seek direction.
   */
  private IParametric3D d_seekCurve;
  private boolean d_behaviorIsSeeking;
  /**
   * The agent that clipped travel in the last committed step; it is the fallback result of
   * getAvoidOcc.
   */
  private transient OccAgent d_occHit;
  private transient PathSpeedHistory d_pathSpeedHistory;
  /**
   * Holds the simulation time of the last call to modified, not a duration.
   */
  private double d_dtModified = 0;
  /**
   * A value in [0, 1) drawn from a generator seeded by the occupant seed, so each occupant keeps
   * the same offset within a realtime step on every run.
   */
  public double d_realTimeModifier = 1;
  private boolean d_selected = false;
  /**
   * Starts as the immutable empty map and is swapped for a HashMap on first add. Relations are
   * keyed by their class, so an agent holds at most one relation per class.
   */
  private transient Map<Class<?>, IRelation> d_relations;
  /**
   * Door nodes the agent has passed while its body still overlaps a door edge; update uses it to
   * tell passThrough whether a crossing is a new door.
   */
  private transient List<ANode> d_nonClearedDoors;
  /**
   * Packet produced by preMove and consumed and cleared by update. When it is null, update commits
   * no movement.
   */
  private transient UpdatePacket d_nextLoc;
  private OccStats.PerAgentData d_stats;
  private transient IUpdator d_updator;
  /**
   * Cached path-follow status reported by getRemainingDistance and getPathStatus; setGoalIx resets
   * it to unknown.
   */
  private PathFollow$Status d_pathFollowStatus = PathFollow.UNKNOWN_STATUS;
  /**
   * Only present for polygon body shapes; initVehicle creates or abandons it.
   */
  private AgentVehicle d_vehicle;
  private transient AssistedEvacClientAgent d_assistedEvacClientModule;
  /**
   * Time passed to markModified, used by isModifiedSince. It is separate from d_dtModified, which
   * modified sets.
   */
  private double d_tLastModified = Double.NaN; // NaN if never
  /**
   * Not serialized; readObject builds a fresh one.
   */
  private transient StairInference d_stairInference;


  public OccAgent(KB kb, Param param, Occupant occ) {
    assert occ != null;
    d_occ = occ;
    d_updator = DEFAULT_UPDATOR;
    d_seekCurve = null;
    // The history must cover both the path-speed window and the low-speed averaging window that
    // updateStats reads, so it keeps the longer of the two.
    d_pathSpeedHistory = new PathSpeedHistory(
        Math.max(param.max_pathspeed_history, param.low_speed_averaging_time),
        param.pathspeed_history_freq);
    // Seed with zero speed at time 0 so averages taken before the first move are defined.
    d_pathSpeedHistory.record(0, 0.0);
    // Places the agent in its starting node, which runs enter and applies the node's tags. With a
    // null queue moveToNode never calls the AI core, so it can run before the core is set below.
    moveToNode(kb, null, d_occ.tri.node, 0);
    // The constant is added to the occupant seed so this draw is deterministic per occupant and
    // distinct from the raw seed.
    d_realTimeModifier = new Random(d_occ.rseed + 154134165521572644l).nextDouble();

    // Occupants flagged as requiring an assistant get a core that waits for help; all others get
    // the core that AiUtil builds for this agent.
    if (occ.reqAssistedBy) {
      setAiCore(new ReqAssistedByAiCore());
    } else {
      setAiCore(AiUtil.newCore(this));
    }

    // Relations start empty. Door tracking gets a small list because an agent seldom overlaps
    // several uncleared doors at once.
    d_relations = Collections.emptyMap();
    d_nonClearedDoors = new ArrayList<>(1);
    d_stats = new OccStats.PerAgentData();
    // Needs d_occ and its body shape, so it runs after the occupant is stored.
    initVehicle(kb);
    d_stairInference = new StairInference();
  }


  /**
   * Writes the transient references in a fixed order. readSelfRefData reads them back in exactly
   * this order, so a field added here must be added there at the same position.
   */
  public void writeSelfRefData(ObjectOutputStream out) throws IOException {
    out.writeObject(d_aiCore);
    out.writeObject(d_lostAiCore);
    out.writeObject(d_lastSteer);
    out.writeObject(d_occHit);
    out.writeObject(d_pathSpeedHistory);
    out.writeObject(d_relations);
    out.writeObject(d_nonClearedDoors);
    out.writeObject(d_nextLoc);
    out.writeObject(d_updator);
    out.writeObject(d_assistedEvacClientModule);
    // The module's own data follows only when the module exists; the reader tests the same
    // reference before reading it.
    if (d_assistedEvacClientModule != null) {
      d_assistedEvacClientModule.writeSelfRefData(out);
    }
    d_occ.writeSelfRefData(out);
  }


  /**
   * Mirror of writeSelfRefData. The unchecked casts hold only if the stream was written by that
   * method.
   */
  public void readSelfRefData(ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    d_aiCore = (IAiCore) in.readObject();
    d_lostAiCore = (LostAiCore) in.readObject();
    d_lastSteer = (Steer) in.readObject();
    d_occHit = (OccAgent) in.readObject();
    d_pathSpeedHistory = (PathSpeedHistory) in.readObject();
    d_relations = (Map<Class<?>, IRelation>) in.readObject();
    d_nonClearedDoors = (List<ANode>) in.readObject();
    d_nextLoc = (UpdatePacket) in.readObject();
    d_updator = (IUpdator) in.readObject();
    d_assistedEvacClientModule = (AssistedEvacClientAgent) in.readObject();
    if (d_assistedEvacClientModule != null) {
      d_assistedEvacClientModule.readSelfRefData(in);
    }
    d_occ.readSelfRefData(in);
  }


  /**
   * Restores the default fields, then points the vehicle back at this agent and rebuilds the stair
   * inference, which is transient and not covered by writeSelfRefData.
   */
  private void readObject(java.io.ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    if (d_vehicle != null) {
      d_vehicle.setAgent(this);
    }
    d_stairInference = new StairInference();
  }


  public IUpdator getUpdator() {
    return d_updator;
  }


  public void setUpdator(IUpdator updator) {
    d_updator = updator;
  }


  /**
   * Get the goal index.
   */
  public int getGoalIx() {
    // An empty behavior stack reports index 0 instead of failing.
    if (d_occ.behaviorStack.isEmpty()) {
      return 0;
    }
    return d_occ.behaviorStack.peek().goalIndex;
  }


  /**
   * Set the goal index.
   */
  public void setGoalIx(int ix, boolean resetRestrictions) {
    // Replaces the top stack entry with one holding the same behavior and the new index; the stack
    // is expected to be non-empty.
    BehaviorSim$BehaviorInProgress beh = d_occ.behaviorStack.pop();
    d_occ.behaviorStack.push(new BehaviorSim$BehaviorInProgress(beh.behavior, ix));
    // Forces the cached status to unknown so a stale remaining distance from the old goal is not
    // reported.
    d_pathFollowStatus = PathFollow.UNKNOWN_STATUS;

    // Optionally clears the temporary elevator restrictions and the elevator wait timer, each only
    // if the occupant has one.
    if (resetRestrictions) {
      if (d_occ.dynamicCompRestrictions != null) {
        d_occ.dynamicCompRestrictions.clearTempElevatorRestrictions();
      }
      if (d_occ.elevatorWaitTime != null) {
        d_occ.elevatorWaitTime.reset();
      }
    }
  }


  /**
   * Set whether occupant can move.
   */
  public void setCanMove(boolean b) {
    d_occ.canMove = b;
  }


  /**
   * Get whether occupant can move.
   */
  public boolean getMoveWhileIdle() {
    return d_occ.canMove;
  }


  @Override
  public int getId() {
    return d_occ.id;
  }


  public String getName() {
    return d_occ.name;
  }


  public void addRelation(IRelation rel) {
    // The empty map is immutable, so it is swapped for a HashMap before the first put. A relation
    // of a class already present replaces the old one.
    if (d_relations.isEmpty()) {
      d_relations = new HashMap<>();
    }
    d_relations.put(rel.getClass(), rel);
  }


  public void removeRelation(IRelation rel) {
    d_relations.remove(rel.getClass());
    // Going back to the empty map keeps the isEmpty test in addRelation valid for the next add.
    if (d_relations.isEmpty()) {
      d_relations = Collections.emptyMap();
    }
  }


  public <T extends IRelation> T getRelation(Class<T> c) {
    // Returns null when no relation of exactly that class is stored; subclasses are not matched
    // because the key is the concrete class.
    return c.cast(d_relations.get(c));
  }


  public Collection<IRelation> getRelations() {
    return d_relations.values();
  }


  /**
   * Returns true iff the occupant is not done and currently has more to do in the future.
   */
  public boolean getHasMoreToDo(KB kb) {
    // Uses the lost core when the agent is lost.
    return !isDone() && getAiCore(true).getHasMoreToDo(kb, this);
  }


  public IAiCore getAiCore() {
    return getAiCore(false);
  }


  /**
   * With checkLost set, the lost core wins whenever it exists; otherwise the primary core is
   * returned even while lost.
   */
  public IAiCore getAiCore(boolean checkLost) {
    if (checkLost && d_lostAiCore != null) {
      return d_lostAiCore;
    }
    return d_aiCore;
  }


  public void setAiCore(IAiCore core) {
    d_aiCore = core;
  }


  public IGoalInstance getCurrentGoalInstance(KB kb) {
    return AiUtil.getCurrentGoalInstance(this);
  }


  /**
   * Unlike getCurrentGoalInstance, this asks the lost core first, so a lost agent reports the lost
   * goal.
   */
  public IGoal getCurrentGoal() {
    if (d_lostAiCore != null) {
      return d_lostAiCore.getCurrentGoalInstance(this).getGoal();
    } else {
      return AiUtil.getCurrentGoalInstance(this).getGoal();
    }
  }


  public double getComfortDist(KB kb) {
    return this.getComfortDist(kb, d_occ.squeezeFactor);
  }


  public double getComfortDist(KB kb, double squeezeFactor) {
    // Fast path when neither squeeze applies. Otherwise the comfort distance grows by the radius
    // lost through squeezing: an enclosing radius of 0.25 shrunk to 0.2 adds 0.05.
    if (squeezeFactor == 1 && d_occ.nodeSqueezeFactor == 1) {
      return d_occ.comfortDist;
    }
    double dd = d_occ.bodyShape.getEnclosingRadius()
        - this.getCollisionShape(d_occ.getCollisionFactor(squeezeFactor)).getEnclosingRadius();
    assert dd >= 0;
    return d_occ.comfortDist + dd;
  }


  public IProgressNote getProgress(KB kb) {
    // An agent whose maximum speed is essentially zero always counts as progressing, so it is not
    // treated as stuck.
    if (theUtil.eq0(d_occ.maxVel, 1e-6)) {
      return IProgressNote.PROGRESSING;
    } else {
      IProgressNote in =
          d_lostAiCore != null ? d_lostAiCore.getProgress(kb, this) : d_aiCore.getProgress(kb, this);
      // Wraps the core's note with the current top behavior of the stack, which is expected to be
      // non-empty here.
      return new OccProgressNote(this.getOcc().behaviorStack.peek(), in);
    }
  }


  public void finish(KB kb) {
    // Leaves the current node first. With a null queue, moveToNode also increments that node's
    // exit count.
    if (d_occ.curNode != null) {
      moveToNode(kb, null, null, kb.getCurrentSimTime());
    }
    d_occ.finish(kb.getCurrentSimTime());
    // Removes attractors this agent created, then tags it finished.
    destroyCreatedObjects(kb);
    kb.tag(PredefTag.FINISHED, this);
  }


  public void finishNoExit(KB kb) {
    // Marks the occupant finished without leaving its node, so no exit is run or counted.
    d_occ.finishNoExit();
    destroyCreatedObjects(kb);
    kb.tag(PredefTag.FINISHED, this);
  }


  private void destroyCreatedObjects(KB kb) {
    // Selects only attractors whose creator is this agent and queues them for destruction.
    for (AttractorSim sim : kb.getAllAttractors((sim) -> sim.creator == this)) {
      kb.queueDestroyAttractors(sim);
    }
  }


  @Override
  public String toString() {
    return "[OccAgent] " + d_occ.name + ": " + d_occ.loc;
  }


  public void setSelected(boolean selected) {
    d_selected = selected;
  }


  public boolean isSelected() {
    return d_selected;
  }


  public Occupant getOcc() {
    return d_occ;
  }


  public float getMass() {
    return d_occ.mass;
  }


  public double getOccupantRadius() {
    return d_occ.bodyShape.getOccRadius();
  }


  public double getGeometryRadius() {
    return d_occ.bodyShape.getGeomRadius();
  }


  public double getHeight() {
    return d_occ.bodyShape.getHeight();
  }


  /**
   * Reports the current radius, then half of each width the future profiles can set, so widths
   * become radii.
   */
  public void getAllPossibleRadii(boolean geom, DoubleConsumer acceptor) {
    acceptor.accept(geom ? getGeometryRadius() : getOccupantRadius());
    d_occ.behavior.getFutureProfileValues(new IdentityHashSet(), OccProfileSim.PROP_SHAPE,
        (gen) -> gen.getAllWidths(geom, (width) -> acceptor.accept(width * .5)));
  }


  /**
   * Minimum and maximum radius over the current shape and all future profile widths.
   */
  public double[] getRadiusRangeEver(boolean geom) {
    return getRangeOverAllPossible(OccProfileSim.PROP_SHAPE,
        geom ? d_occ.bodyShape.getGeomRadius() : d_occ.bodyShape.getOccRadius(),
        (gen) -> {
          // Widths are halved into radii: a width range of [0.4, 0.6] becomes [0.2, 0.3].
          double[] arr = gen.getWidthRange(geom);
          arr[0] *= 0.5;
          arr[1] *= 0.5;
          return arr;
        });
  }


  /**
   * Minimum and maximum of the current maximum speed and every future profile speed range, in the
   * profile speed unit.
   */
  public double[] getMaxVelRangeEver() {
    return getRangeOverAllPossible(OccProfileSim.PROP_MAXVEL,
        d_occ.maxVel, (maxVel) -> new double[] {
            maxVel.getMin().get(OccProfileSim.SPEED_UNIT),
            maxVel.getMax().get(OccProfileSim.SPEED_UNIT) });
  }


  private <T> double[] getRangeOverAllPossible(OccProfileSim$IOccProp<T> prop, double init,
      Function<T, double[]> valArr) {
    // A one-element-per-bound array lets the lambda widen the range in place. Example: init 0.25
    // and a future range [0.2, 0.3] give [0.2, 0.3].
    double[] ret = { init, init };
    d_occ.behavior.getFutureProfileValues(new IdentityHashSet(), prop,
        (sim) -> {
          double[] arr = valArr.apply(sim);
          ret[0] = Math.min(ret[0], arr[0]);
          ret[1] = Math.max(ret[1], arr[1]);
        });
    return ret;
  }


  public double getCollisionFactor() {
    return d_occ.getCollisionFactor();
  }


  public double getCollisionFactor(double sqf) {
    return d_occ.getCollisionFactor(sqf);
  }


  /**
   * Returns a copy, so callers cannot change the occupant's velocity through it.
   */
  public Vector3d getVel() {
    return new Vector3d(d_occ.vel);
  }


  public Vector3d getVelAdjusted(KB kb) {
    // On open terrain read as stairs, the horizontal velocity is turned into one along the
    // inferred incline and scaled so its magnitude tracks getMaxVelAdjusted.
    if (d_stairInference.isActive(kb.getMesh(), d_occ)) {
      // adjust velocity for increased vertical movement
      double maxVel = getMaxVel(kb, d_occ, 0.0, null);
      double speed = getVel().length();
      // The factor adds the extra adjusted speed relative to the current speed. With max 1,
      // adjusted 1.118 and speed 1, it is 1.118; zero speed keeps factor 1 to avoid dividing by
      // zero.
      double velFactor = speed == 0 ? 1.0 : 1.0 + (getMaxVelAdjusted(kb) - maxVel) / speed;
      double alpha = d_stairInference.getSlope(kb.getMesh(), d_occ);
      Vector3d vel = StairInference.convertGeomVectorToInferred(getVel(), alpha);
      vel.scale(velFactor);
      return vel;
    } else {
      return getVel();
    }
  }


  public double getMaxVelAdjusted(KB kb) {
    // Treats the maximum speed as horizontal and adds the vertical part implied by the slope: max
    // 1.2 with slope 0.5 gives vz 0.6 and sqrt(1.44 + 0.36) = 1.342.
    if (d_stairInference.isActive(kb.getMesh(), d_occ)) {
      // adjust velocity for increased vertical movement
      double alpha = d_stairInference.getSlope(kb.getMesh(), d_occ);
      double maxVel = getMaxVel(kb, d_occ, 0.0, null);
      double vz = maxVel * alpha;
      return Math.sqrt(maxVel * maxVel + vz * vz);
    } else {
      return getMaxVel(kb, d_occ, 0.0, null);
    }
  }


  public TriPoint getLoc() {
    return new TriPoint(d_occ.tri, d_occ.loc);
  }


  public Point3d getPos() {
    return new Point3d(d_occ.loc);
  }


  public Vector3d getDirFacing() {
    return new Vector3d(d_occ.orient);
  }


  @Override
  public boolean isDone() {
    return d_occ.isDone();
  }


  public double dtModified() {
    return d_dtModified;
  }


  /**
   * Uses the occupant's current triangle, the direction-dependent step choice, and all transient
   * limiters.
   */
  public static double getMaxVel(KB kb, Occupant occ, double density, Vector3d travelDir) {
    return getMaxVel(kb, occ, occ.tri, density, false, travelDir, ALL_TRANSIENT_LIMITERS);
  }


  public static double getMaxVel(KB kb, Occupant occ, Tri tri, double density,
      boolean maxSpeed, Vector3d travelDir, EnumSet<TransientSpeedLimiters> truncatedSpeedLimiters) {
    // An occupant that cannot move has speed 0 regardless of terrain.
    if (!occ.canMove) {
      return 0;
    }

    OccAgent agent = kb.getAgent(occ.id);
    // Uses the registered agent's stair inference. A fresh one is made when the occupant has no
    // agent in the knowledge base, for example while the agent is being constructed.
    StairInference inference = agent != null ? agent.d_stairInference : new StairInference();
    // Base factor for a slope model: slope factor times the fundamental density factor for the
    // given step direction.
    BiAndDoubleToDoubleFunction<SlopeSpeed, StepDir> result = (s, stepDir, slope) -> {
      return 1 * s.getSlopeSpeedFactor(occ, slope, stepDir) * s.getFundamentalSpeedFactor(occ, stepDir, density);
    };
    // A uniform model uses UP. In max-speed mode the faster of UP and DOWN wins. Otherwise the
    // step direction is computed lazily through the supplier, so it costs nothing when not needed.
    BiAndDoubleToDoubleFunction<SlopeSpeed, Supplier<StepDir>> resultStepDir = (s, d, slope) -> {
      if (s.isUniform()) {
        return result.applyAsDouble(s, StepDir.UP, slope);
      } else if (!maxSpeed) {
        return result.applyAsDouble(s, d.get(), slope);
      } else {
        return Math.max(result.applyAsDouble(s, StepDir.UP, slope),
            result.applyAsDouble(s, StepDir.DOWN, slope));
      }
    };
    // Stair and ramp triangles use the triangle's own terrain slope and the step direction from
    // the travel direction.
    ToDoubleFunction<SlopeSpeed> resultDir = (s) -> {
      return resultStepDir.applyAsDouble(s, () -> s.getStepDir(occ, tri, travelDir),
          KnownFuncs.getTerrainSlope(tri));
    };

    // The lambda writes the horizontal component factor here for inferred stairs on open terrain;
    // in every other case it stays 1.
    double[] subSlopeFactor = { 1.0 };
    DoubleSupplier compFactor = () -> {
      switch (tri.terrain) {
      case STAIR:
        return resultDir.applyAsDouble(occ.stairSpeed);
      case RAMP:
        return resultDir.applyAsDouble(occ.rampSpeed);
      case OPEN:
        // Open terrain read as stairs uses the stair model with the inferred slope and step
        // direction. Plain open terrain uses only the density curve.
        if (inference.isActive(kb.getMesh(), occ)) {
          double alpha = inference.getSlope(kb.getMesh(), occ);
          subSlopeFactor[0] = StairInference.getHorizCompFactor(alpha);
          return resultStepDir.applyAsDouble(occ.stairSpeed, () -> inference.getStepDir(kb.getMesh(), occ), alpha);
        } else {
          return 1 * occ.fundamental.get(density);
        }
      default:
        assert false;
        return 1;
      }
    };

    // When the speed-modifier limiters are excluded and the triangle's modifier is limiting, the
    // identity replaces it. Non-limiting modifiers always apply.
    SpeedModifier speedMod = !truncatedSpeedLimiters.contains(TransientSpeedLimiters.SPEED_MOD_LIMITERS) &&
        tri.getSpeedModifier().type.isLimiting ?
        SpeedModifier.IDENTITY :
        tri.getSpeedModifier();

    // The modifier factor depends on whether the occupant prefers standing on moving terrain. The
    // terrain factor is evaluated only when this is non-zero, which skips the step-direction work.
    double speed = 1 * speedMod.getSpeedFactor(!occ.movingTerrainPref.standing);
    if (speed != 0) {
      speed *= compFactor.getAsDouble();
    }

    // The terrain speed, such as a moving walkway, is added after the cap, so the cap limits only
    // the occupant's own walking speed.
    double terrainSpeed = 0 + speedMod.getTerrainSpeed();
    double cap = Math.min(Double.POSITIVE_INFINITY, speedMod.getMaxSpeed());

    // The smoke cap applies only when environment data is enabled and SMOKE is among the limiters
    // in force.
    if (kb.getParams().smvDataEnable && truncatedSpeedLimiters.contains(TransientSpeedLimiters.SMOKE)) {
      Optional<Double> maxSpeedInSmoke = getMaxSpeedInSmoke(kb.getOccEnvData(), occ);
      if (maxSpeedInSmoke.isPresent()) {
        cap = Math.min(cap, maxSpeedInSmoke.get().doubleValue());
      }
    }

    // Example: maxVel 1.2, factor 0.5 and cap 1 give min(0.6, 1) = 0.6; a terrain speed of 0.5
    // makes 1.1, which is then scaled by the horizontal stair factor.
    double vel = terrainSpeed + Math.min(occ.maxVel * speed, cap);
    return vel * subSlopeFactor[0];
  }


  /**
   * Returns empty when the soot visibility quantity is not supported, the occupant has no value
   * for it, the value is NaN, the mode is disabled, or a custom visibility lies above its
   * threshold.
   */
  private static Optional<Double> getMaxSpeedInSmoke(OccEnvData occEnv, Occupant occ) {
    final SpeedInSmokeSim sp = occ.smokeSpeed;
    Optional<Double> maxSp = Optional.empty();
    OccEnvData.QInfo visibility = occEnv.getSupportedQuantities().get("SOOT VISIBILITY");
    Map<?, ?> occEnvVals = occEnv.getValues(occ);

    if (visibility != null && occEnvVals != null && occEnvVals.containsKey(visibility)) {
      if (sp.mode == Mode.FRIDOLF) {
        final double vis = (double) occEnvVals.get(visibility);
        if (!Double.isNaN(vis)) {
          // The Fridolf mode derives the cap from the occupant's maximum speed and the visibility
          // through the shared speed-in-smoke function.
          maxSp = Optional.of(SpeedInSmoke.vMaxFridolf3(occ.maxVel, vis));
        }
      } else if (sp.mode == Mode.CUSTOM_VISIBILITY) {
        final double vis = (double) occEnvVals.get(visibility);
        if (!Double.isNaN(vis)) {
          // Custom curves apply only at or below the threshold converted to meters. AS_GIVEN uses
          // the curve value as an absolute speed; AS_FACTOR multiplies the maximum speed by it.
          if (vis <= sp.customFuncVisThreshold.getValue(SI.METER)) {
            final double mult = sp.customFuncVis.get(vis);
            if (sp.customFuncVisType == FuncType.AS_GIVEN) {
              maxSp = Optional.of(mult);
            } else if (sp.customFuncVisType == FuncType.AS_FACTOR) {
              maxSp = Optional.of(mult * occ.maxVel);
            } else {
              throw new IllegalStateException("speed in smoke, unknown function type");
            }
          }
        }
      } else {
        assert sp.mode == Mode.DISABLED;
      }
    }

    return maxSp;
  }


  /**
   * Best-case speed on the current triangle: max-speed mode takes the faster step direction, with
   * zero density and no travel direction.
   */
  public static double getTotalMaxVel(KB kb, Occupant occ) {
    return getMaxVel(kb, occ, occ.tri, 0.0, true, null, ALL_TRANSIENT_LIMITERS);
  }


  public double getAccelTime(KB kb) {
    // Without inertia, speed changes are instantaneous, so the time is 0.
    return kb.getParams().inertia ? 1 / d_occ.accelFactor : 0.0;
  }


  public double getMaxStartAccel(KB kb) {
    // Start acceleration scales with maximum speed: 1.2 times an accel factor of 2 gives 2.4. Stop
    // and radial limits below are this value times their own factors.
    double acc = Math.abs(d_occ.maxVel) * d_occ.accelFactor;
    return acc;
  }


  public double getMaxStopAccel(KB kb) {
    double fac = d_occ.decelFactor;
    return this.getMaxStartAccel(kb) * fac;
  }


  public double getMaxRadialAccel(KB kb) {
    double fac = d_occ.radialAccelFactor;
    return this.getMaxStartAccel(kb) * fac;
  }


  public double getAverageSpeedAlongPath(KB kb, double tBack) {
    return this.getPathSpeedHistory().getAverage(kb.getCurrentSimTime(), tBack);
  }


  public static double calcStopTime(double vel, double decel) {
    // Zero deceleration never stops, so the time is infinite.
    return decel == 0.0 ? Double.POSITIVE_INFINITY : vel / decel;
  }


  public static double calcSpeedupTime(double velBegin, double vel, double accel) {
    // Zero acceleration never reaches the target speed, so the time is infinite.
    return accel == 0.0 ? Double.POSITIVE_INFINITY : (vel - velBegin) / accel;
  }


  public static double calcTravelTime(double vi, double vel, double accel, double dist) {
    // Takes the positive root of dist = vi t + a t^2 / 2. If that time exceeds the ramp time to
    // vel, the rest is covered at constant speed: vi 0, vel 1, a 1 and dist 2 give root 2 above
    // ramp 1, ramp distance 0.5, so 1 + 1.5 = 2.5.
    double sqrt = Math.sqrt(vi * vi + 2 * accel * dist);
    double ret = Math.max(-vi + sqrt, -vi - sqrt) / accel;

    // special handling for time spent at vel
    double rampTime = calcSpeedupTime(vi, vel, accel);
    if (ret > rampTime) {
      double rampDist = calcDistance(vi, accel, rampTime);
      assert dist > rampDist;
      dist -= rampDist;
      ret = rampTime + dist / vel;
    }
    return ret;
  }


  public static double calcTravelDist(double v0, double vel, double accel, double dt) {
    // Accelerates until vel is reached, then cruises: v0 0, vel 1, a 1 and dt 3 give 0.5 during
    // the ramp plus 2 at speed, for 2.5.
    double rampTime = calcSpeedupTime(v0, vel, accel);
    if (dt <= rampTime) {
      return v0 * dt + .5 * accel * dt * dt;
    } else {
      double rampDist = v0 * rampTime + .5 * accel * rampTime * rampTime;
      return rampDist + vel * (dt - rampTime);
    }
  }


  public static double calcVelChangeDist(double v0, double v1, double decel) {
    // Distance to change speed at a constant rate, sign-free: 2 to 0 at rate 1 takes 2.
    return Math.abs((v1 * v1 - v0 * v0) / (2 * decel));
  }


  public static double calcStopDist(double v0, double decel) {
    // Example: speed 2 with deceleration 1 needs 2.
    return .5 * v0 * v0 / decel;
  }


  public static double calcDistance(double vi, double accel, double dt) {
    return vi * dt + .5 * accel * dt * dt;
  }


  public static double calcVelToStop(double decel, double dist) {
    // Highest speed that can still stop within dist: deceleration 2 and dist 1 give 2.
    return Math.sqrt(2 * decel * dist);
  }


  public static double calcMaxVelToStop(double decel, double dist, double startVel) {
    return Math.sqrt(dist * startVel + .5 * decel * decel);
  }


  public static double calcMaxVel(double vi, double vf, double accelI, double accelF,
      double dist) {
    assert accelI != 0 && accelF != 0;
    // Peak speed when accelerating from vi at accelI and then decelerating to vf at accelF within
    // dist; it solves the sum of both ramp distances for the peak. With vi = vf = 0, both rates 1
    // and dist 2 it gives sqrt(2) = 1.414.
    return Math.sqrt((2 * dist * accelI * accelF + accelF * vi * vi + accelI * vf * vf)
        / (accelI + accelF));
  }


  public PathFollow getPathFollow() {
    // Uses the primary core even while lost, and may return null; callers such as getTargetDoor
    // test for that.
    return d_aiCore.getSteering(this).getPathFollow(this);
  }


  public boolean isWaiting(KB kb) {
    // Counts as waiting when lost, when the last seek curve did not seek, or when the core reports
    // no seeking.
    return d_lostAiCore != null || !d_behaviorIsSeeking || !d_aiCore.isSeeking(kb, this);
  }


  public boolean isBehaviorSeeking() {
    return d_behaviorIsSeeking;
  }


  public double getPriority(KB kb) {
    return d_occ.priority;
  }


  /**
   * Node tags are removed only when going between two non-null nodes, and a queue's door node is
   * tagged. Exit and enter run only on an actual change, followed by door-crossing notices to the
   * AI core and the formation leader. Moving to null increments the previous node's exit count,
   * unless the exit went through an exit door, which ANode.exit has counted already.
   */
  public void moveToNode(KB kb, DoorQueue queue, ANode node, double t) {
    ANode prevNode = d_occ.curNode;
    // Tags of the old node are removed only on a change between two real nodes, so entering from
    // or leaving to null keeps them.
    if (prevNode != node && prevNode != null && node != null) {
      for (Tag tag : prevNode.getOccTags()) {
        tag.untag(t, this);
      }
    }
    // tag doorway
    if (queue != null) {
      // Door tags are applied even when the node does not change, for example when re-entering
      // through the same room.
      queue.getNode().getOccTags().forEach((tag) -> tag.tag(t, this));
    }
    if (prevNode != node) {
      d_occ.curNode = node;
      if (prevNode != null) {
        // Exit runs before enter so the old node's counts drop before the new node's rise.
        prevNode.exit(kb, this, queue, t);
      }
      if (node != null) {
        node.enter(kb, this, queue, t);
        for (Tag tag : node.getOccTags()) {
          tag.tag(t, this);
        }
      }
      if (queue != null) {
        // Door notices go out only on a real node change through a queue.
        d_aiCore.doorCrossed(t, this, queue);
        IFormationLeaderAgent leaderAgent = getOcc().formationLeader;
        if (leaderAgent != null) {
          // Direction of the crossing as seen from the new node; it is null when the node becomes
          // null.
          DoorDir dir = queue.getDir(node);
          leaderAgent.formationCrossingDoor(queue, this, dir);
        }
      }
    }
    if (node == null && prevNode != null && (queue == null || !queue.isExitDoor())) {
      prevNode.incrementExitCount();
    }
  }


  public ISteeringBehavior getSteeringBehavior() {
    return this.getAiCore().getSteering(this);
  }


  /**
   * Creates a vehicle for polygon body shapes and abandons it otherwise.
   */
  public void initVehicle(KB kb) {
    if (getShape() instanceof PolygonShape) {
      // An existing vehicle that is still valid is kept; an invalid one is abandoned before a new
      // one is built.
      if (d_vehicle == null || !d_vehicle.isValid()) {
        if (d_vehicle != null) {
          d_vehicle.abandon(kb, this);
        }
        d_vehicle = new AgentVehicle(kb, this);
      }
    } else {
      if (d_vehicle != null) {
        d_vehicle.abandon(kb, this);
        d_vehicle = null;
      }
    }
  }


  public boolean hasVehicle() {
    return d_vehicle != null;
  }


  public AgentVehicle getVehicle() {
    return d_vehicle;
  }


  public boolean isAssisting(KB kb, OccAgent target) {
    // True only when the current goal is an assist goal whose current client is exactly the
    // target.
    IGoalInstance goal = this.getCurrentGoalInstance(kb);
    return goal instanceof AssistOccupantsGoal.Instance
        && ((AssistOccupantsGoal.Instance) goal).getCurrentClient() == target;
  }


  @Override
  public boolean init(KB kb, Param param) {
    // The vehicle is initialized only after the agent's own setup succeeds.
    boolean success0 = initNonVehicle(kb, param);
    if (!success0) {
      return false;
    }
    if (d_vehicle != null) {
      d_vehicle.init(kb, param);
    }
    return true;
  }


  private boolean initNonVehicle(KB kb, Param param) {
    // The core is initialized first because the seek curve below comes from its steering.
    d_aiCore.init(kb, this);
    try {
      SeekCurve curve = d_aiCore.getSteering(this).generateSeekCurve(kb, this);
      d_seekCurve = curve.curve;
      d_behaviorIsSeeking = curve.seeking;
    } catch (LostException e0) {
      d_lostAiCore = this.getLostAiCore(kb);
      try {
        SeekCurve curve = d_lostAiCore.getSteering(this).generateSeekCurve(kb, this);
        d_seekCurve = curve.curve;
        d_behaviorIsSeeking = curve.seeking;
        return true;
      } catch (LostException e1) {
        LOGGER.log(Level.SEVERE,
            String.format("[error] occ %s: unable to start wait forever behavior.\n",
                d_occ.name));
        LOGGER.log(Level.SEVERE, e1.toString(), e1);
        return false;
      }
    }

    // Only cylinder bodies take their facing from the initial curve tangent, and only when that
    // tangent is non-zero.
    Vector3d orient = d_seekCurve.getTangent(0);
    if (orient.lengthSquared() > 0
        && (d_occ.bodyShape instanceof CylinderShape)) {
      // set orientation if CylinderShape
      orient.normalize();
      d_occ.orient = orient;
    }
    // The facing is flattened onto XY and copied to the display facing so both start equal.
    Util.projectAlongZEq(Z_PLANE, d_occ.orient);
    d_occ.displayOrient = d_occ.orient;

    updateCanMove();
    return true;
  }


  public OccStats.PerAgentData getStats() {
    return d_stats;
  }


  public OccAgent getAvoidOcc() {
    // Prefers the first agent the last steer avoided; with no steer or no avoided agents it falls
    // back to the agent hit last step.
    if (d_lastSteer != null && d_lastSteer.avoidOccs.length > 0) {
      return d_lastSteer.avoidOccs[0];
    } else {
      return d_occHit;
    }
  }


  public OccAgent[] getAvoidOccs() {
    // Returns a new empty array when no steer has been committed yet.
    return d_lastSteer != null ? d_lastSteer.avoidOccs : new OccAgent[0];
  }


  public List<OccAgent> getWaitingOccs(KB kb) {
    return kb.getCycleBreaker().getWaitingOccs(kb, this);
  }


  public Steer getLastSteer() {
    return d_lastSteer;
  }


  public PathSpeedHistory getPathSpeedHistory() {
    return d_pathSpeedHistory;
  }


  /**
   * Social distancing is enabled if a distance is set and the filter is not always false.
   */
  public boolean isSocialDistancingEnabled() {
    return !Float.isNaN(d_occ.socialDist)
        &&
        !Predicates.alwaysFalse(d_occ.socialDistFilter);
  }


  public float getSocialDistance() {
    return d_occ.socialDist;
  }


  /**
   * Returns 0 if social distancing is disabled, if the filter rejects the other agent, or
   * if both are members of a group that does not respect social distancing.
   * 
   * Respects group membership.
   */
  public float getSocialDistance(OccAgent otherAgent) {
    if (!isSocialDistancingEnabled()) {
      return 0;
    }
    if (!d_occ.socialDistFilter.test(otherAgent.d_occ)) {
      return 0;
    }
    // A group that ignores distancing uses 0 toward its own members and the full distance toward
    // everyone else.
    if (d_occ.occupantGroup != null && !d_occ.occupantGroup.respectSocialDist) {
      return d_occ.occupantGroup.isMember(otherAgent) ? 0 : d_occ.socialDist;
    }
    return d_occ.socialDist;
  }


  /**
   * Returns empty if occupant is not a member of a group.
   */
  public Optional<OccGroup> getGroup() {
    return Optional.ofNullable(d_occ.occupantGroup);
  }


  public boolean isGroupedWith(OccAgent occ) {
    if (d_occ.occupantGroup != null) {
      return d_occ.occupantGroup.isMember(occ);
    } else {
      return false;
    }
  }


  public boolean isSlow(KB kb) {
    return this.isSlow(kb, d_occ.vel.length());
  }


  public boolean isSlow(KB kb, double speed) {
    return this.isSlow(kb, speed, d_occ.slowFactor);
  }


  public boolean isSlow(KB kb, double speed, double slowFactor) {
    // Compares speed as a fraction of the current maximum: 0.3 over 1.2 is 0.25, slow against a
    // factor of 0.3. A maximum of 0 makes the fraction infinite or NaN, and neither counts as
    // slow.
    return getSpeedFraction(kb, speed) <= slowFactor;
  }


  private double getSpeedFraction(KB kb, double speed) {
    return speed / getMaxVel(kb, d_occ, 0.0, d_occ.vel);
  }


  /**
   * Returns true if the agent should be moving but makes no progress along its seek
   * direction.
   */
  public boolean isStuck(KB kb) {
    return !this.isDone()
        && !d_occ.waiting && !this.isWaiting(kb) &&
        // not moving along the seek direction
        theUtil.le0(this.getVel().dot(this.getSeekDir()), 1e-9);
  }


  public Vector3d getSeekDir() {
    // Without a curve the shared zero vector is returned, so callers must not modify it.
    if (d_seekCurve == null) {
      return GeomConstants.VEC3D_ZERO;
    } else {
      Vector3d dir = d_seekCurve.getTangent(0);
      Util.safeNormalize(dir, 1e-6);
      return dir;
    }
  }


  public IParametric3D getSeekCurve() {
    return d_seekCurve;
  }


  /**
   * Assume travel vector goes through agent exactly.
   */
  private double getFreePassTime(KB kb, double basePassTime) {
    OccAgent avoidOcc = this.getAvoidOcc();
    if (avoidOcc == null) {
      return basePassTime * 1.01;
    }
    Vector3d dir = this.getSeekCurve().getTangent(0);
    dir.normalize();
    Vector3d delta = Util3D.vector(this.getPos(), avoidOcc.getPos());
    double dist = delta.dot(dir) * 2;
    if (dist <= 0) {
      return basePassTime * 1.01;
    }

    double vavoid = 0;
    double ret;
    if (kb.getParams().inertia) {
      double accel = this.getMaxStartAccel(kb);
      ret =
          Math.sqrt(2 * accel * dist)
              / accel;
    } else {
      double vel;
      if (kb.getParams().vel_from_density) {
        double density = d_occ.tri.node.getNumOccupants() > 1 ? d_occ.tri.node.getDensity() : 0.0;
        vel = OccAgent.getMaxVel(kb, this.getOcc(), density, dir);
      } else {
        vel = OccAgent.getMaxVel(kb, this.getOcc(), 0.0, dir);
      }
      ret =
          (dist) / vel;
    }
    return Math.max(basePassTime * 1.01, ret);
  }


  @Override
  public void preMove(KB kb, Param param, double dt) {
    // The core's pre-move hook runs before anything else, even for passive waiting occupants,
    // which then get no new packet.
    d_aiCore.preMove(kb, this, dt);
    if (d_occ.waiting && d_occ.isPassive) {
      return; // leave passive occs alone
    }
    assert !this.isDone();

    try {
      // While the knowledge base forces idling, every non-controlled agent is routed into the lost
      // branch below.
      if (kb.getForceIdle() && !(this.getCurrentGoal() instanceof ControlledOccGoal)) {
        throw new LostException();
      }

      // The curve is generated even while waiting, so a lost condition is noticed inside a queue
      // as well.
      SeekCurve curve = d_aiCore.getSteering(this).generateSeekCurve(kb, this);

      // A waiting agent gets no packet this step, so update commits no movement and only handles
      // elevator discharge.
      if (d_occ.waiting) {
        assert !d_occ.isPassive : "Passive agents cannot switch doors.";
        // The target door is compared by node only; if the path now aims at a different door, the
        // agent leaves its queue.
        if (d_occ.doorQueue != null) {
          Pair<ANode, DoorDir> targetDoor = this.getTargetDoor(true);
          ANode curTarget = targetDoor != null ? targetDoor.v1 : null;
          ANode prevTarget = d_occ.targetDoor != null ? d_occ.targetDoor.v1 : null;
          if (curTarget != prevTarget) {
            // agent has switched its target door, so leave the queue
            DoorQueue queue = d_occ.doorQueue.v1;
            queue.removeFromQueue(this);
            return;
          }
        }

        return;
      }

      // The steer from the primary core is handed to the updator, whose packet update commits
      // next.
      Steer steer = this.steer(kb, param, dt, curve);
      d_nextLoc =
          d_updator.calcUpdate(kb, param, dt, this, steer, steer.seekCurve);

    } catch (LostException e0) {
      // check again, could be in the middle of reentering a doorway
      if (d_occ.doorQueue != null) {
        // A lost agent still bound to a queue is left alone this step, since it may be re-entering
        // a doorway.
        return;
      }
      // The primary core is told first, then the existing lost core is reused or a new one is
      // initialized.
      d_aiCore.processLost(kb, this);
      LostAiCore core = this.getLostAiCore(kb);
      try {
        Steer steer = this.steer(kb, param, dt, core,
            core.getSteering(this).generateSeekCurve(kb, this));
        d_nextLoc = d_updator.calcUpdate(kb, param, dt, this, steer, steer.seekCurve);
        // The lost core travels in the packet, so d_lostAiCore changes only when update commits
        // it.
        d_nextLoc.lostAiCore = core;
      } catch (LostException e1) {
        LOGGER.log(Level.SEVERE,
            String.format("[error] occ %s: unable to start wait forever behavior.\n",
                d_occ.name));
        LOGGER.log(Level.SEVERE, e1.toString(), e0);
        // With both cores failing, no packet is left and update commits no movement.
        d_nextLoc = null;
        return;
      }
    }
  }


  protected LostAiCore getLostAiCore(KB kb) {
    // Does not store a new core; the caller or update installs it.
    LostAiCore core = d_lostAiCore;
    if (core == null) {
      core = new LostAiCore();
      core.init(kb, this);
    }
    return core;
  }


  public boolean isLost() {
    return d_lostAiCore != null;
  }


  /**
   * This is only used for occupants that have a single controlled goal.
   */
  public void impell(KB kb, Vector3d force, double facing) {
    assert this.getOcc().behavior.size() == 1 &&
        this.getCurrentGoal() instanceof ControlledOccGoal;
    // The controlled goal's steering is expected to be its controls object, which receives the
    // force and facing.
    ControlledOccGoal$Controls controls = (ControlledOccGoal$Controls) d_aiCore.getSteering(this);
    controls.set(kb, this, force, facing);
  }


  private Steer steer(KB kb, Param param, double dt, SeekCurve seekCurve) {
    return this.steer(kb, param, dt, d_aiCore, seekCurve);
  }


  // split out for lost
  private Steer steer(KB kb, Param param, double dt, IAiCore aiCore, SeekCurve seekCurve) {
    // Steers with the given core so the lost branch of preMove can reuse this path.
    ISteeringBehavior steering = aiCore.getSteering(this);
    return steering.steer(kb, this, seekCurve);
  }


  public void enterQueue(DoorQueue queue, DoorDir dir, double t) {
    // Only marks the agent waiting and records the queue and direction; the queue itself is
    // managed by DoorQueue.
    d_occ.waiting = true;
    d_occ.doorQueue = new Pair<>(queue, dir);
  }


  public void exitQueue(KB kb, DoorQueue queue, ANode to, double simTime) {
    d_occ.waiting = false;
    // prevNode records the node before the move, so getReenterDir can tell whether the agent came
    // back out into the same room.
    d_occ.prevNode = d_occ.curNode;
    assert d_occ.doorQueue != null && queue == d_occ.doorQueue.v1;
    // The door node is exited before moving into the destination through the queue, which runs the
    // door-crossing notices.
    queue.getNode().exit(kb, this, queue, simTime);
    this.moveToNode(kb, queue, to, simTime);
    this.modified(simTime);
  }


  private void modified(double dtModified) {
    // Stores a time, despite the name.
    d_dtModified = dtModified;
  }


  final UpdatePacket calcTravel(KB kb, Param param, double dt, Steer steer, SeekCurve seek) {

    TriPoint prevLoc = this.getLoc();
    Vector3d prel;
    // Passive occupants take the steer velocity as is, with no acceleration limits.
    if (d_occ.isPassive) {
      prel = steer.vel;
    } else if (param.inertia) {

      // Inertia: the desired change in velocity is split into a tangential part along the current
      // heading and a radial part across it, each clamped separately.
      Vector3d dvnet = Inter.sub(steer.vel, this.getVel());
      Vector3d dir;
      if (dvnet.length() == 0) {
        dir = new Vector3d(0, 0, 0);
      } else {
        Vector3d dvdt = Util3D.scale(dvnet, 1 / dt);
        Vector3d vdir = new Vector3d(this.getVel());
        double mag = Util3D.safeNormalize(vdir, 1e-9);
        double accel;
        // When moving, the tangential acceleration is the projection on the heading; from rest,
        // the full steer speed over dt is used.
        if (mag > 0) {
          accel = dvdt.dot(vdir);
        } else {
          accel = steer.vel.length() / dt;
        }
        double limit = accel < 0
            ? this.getMaxStopAccel(kb)
            : this.getMaxStartAccel(kb);
        // A zero limit leaves the acceleration unclamped. Otherwise its size is clipped: 5 against
        // a start limit of 2 becomes 2, and -5 against a stop limit of 3 becomes -3.
        double factor = limit == 0 ? accel : Math.signum(accel) * Math.min(limit, Math.abs(accel));
        if (mag > 0) {
          dir = Util3D.scale(vdir, factor);
        } else {
          dir = new Vector3d(steer.vel);
          Util.safeNormalize(dir, 1e-9);
          dir.scale(factor);
        }

        // Flattens the heading onto the horizontal plane through the previous location before the
        // perpendicular is taken from it.
        Util.projectAlongZEq(new Plane3d(GeomConstants.VEC3D_ZPOS, prevLoc.p), vdir);

        Vector3d rad;
        double steerMag = steer.vel.length();
        // The radial part is skipped when either the current or the steer speed is essentially
        // zero, since no heading or goal direction exists to turn between.
        if (theUtil.eq0(mag, 1e-6) ||
            theUtil.eq0(steerMag, 1e-6)) {
          rad = GeomConstants.VEC3D_ZERO;
        } else {
          // The radial axis is the horizontal perpendicular to the heading, and only the demanded
          // acceleration along it is kept, clipped by the radial limit.
          rad = Util3D.cross(GeomConstants.VEC3D_ZPOS, vdir);
          Util3D.safeNormalize(rad, 1e-9);

          double radAccel = rad.dot(dvdt);
          double radLimit = this.getMaxRadialAccel(kb);

          radAccel = radLimit == 0 ? radAccel : Math.signum(radAccel) * Math.min(radLimit, Math.abs(radAccel));
          rad = Util3D.scale(rad, radAccel);
        }

        dir = Util3D.add(dir, rad);
        Util.projectAlongZEq(prevLoc.tri.plane, dir);
        // Scales by mass into a force; the division below turns it back, so the net effect is the
        // clamped acceleration.
        dir = Inter.scaleEq(dir, this.getMass());
      }

      Vector3d accel = Inter.scale(dir, 1 / this.getMass());
      // Explicit Euler step from the committed velocity.
      prel = Inter.add(d_occ.vel, Inter.scale(accel, dt));

      if (d_occ.bodyShape instanceof PolygonShape) {
        // don't turn more than the max turn rate
        final double angleTotal = Math.PI / d_occ.bodyShape.getMinTurnaroundTime();
        final double dAngle = angleTotal * dt;
        prel =
            ((PolygonShape) d_occ.bodyShape).snapVelToOrient(prel, dAngle);
      }

      // Speeds below 0.001 are snapped to zero so tiny drifts do not keep the agent moving.
      if (prel.dot(prel) < 1e-6) {
        prel.set(0, 0, 0);
      }

    } else { // !inertia
      double vel;
      // Without inertia the direction comes from the steer and the speed from the density-aware
      // maximum, capped by the steer speed. Density counts only when the node holds more than one
      // occupant.
      if (param.vel_from_density) {
        double density = prevLoc.tri.node.getNumOccupants() > 1 ? prevLoc.tri.node.getDensity() : 0.0;
        vel = Math.min(steer.vel.length(), OccAgent.getMaxVel(kb, this.getOcc(), density,
            steer.vel));
      } else {
        // Without density the full maximum speed is used whatever the steer magnitude.
        vel = OccAgent.getMaxVel(kb, this.getOcc(),
            0.0, steer.vel);
      }
      prel = new Vector3d(steer.vel);
      if (prel.lengthSquared() > 0) {
        prel.normalize();
        prel.scale(vel);
      }
    }

    List<OccAgent> dropoutHits = Collections.emptyList();
    // The step length is fixed before corrections, so wall and agent slides change direction but
    // are rescaled back to this length below.
    double dmax = prel.length();
    if (dmax > 0) {

      Util.projectAlongZEq(prevLoc.tri.plane, prel);

      // correct for wall collision
      if (seek.wallSlider != null) {
        // The corrected direction is written over prel in place.
        this.correctTravelDirForWallSlide(kb, prel, prel, seek.wallSlider);
      }

      // correct for agent collision
      if (param.handle_collisions && !d_occ.isPassive) {
        // Nearby agents are collected even with inertia; they become the candidate neighbours for
        // collision clipping in getEdgeCrossings.
        dropoutHits = getPotentialAgentHits(kb, prel, dmax, dt, steer);
        // Only without inertia does the agent slide around a touching neighbour. The hit is added
        // to the steer's avoided agents.
        if (!param.inertia) {
          Vector3d occAdjust = new Vector3d();
          OccAgent hit = this.correctTravelDirForAgentSlide(dropoutHits, prel, occAdjust);
          if (hit != null) {
            steer = steer.applyAvoidOccs(hit);
          }
          prel.set(occAdjust);
        }
      }

      // check magnitude
      double magSq = prel.dot(prel);
      // A zero vector after corrections stays zero, meaning the agent is blocked this step.
      if (magSq > 0) {
        prel.scale(dmax / Math.sqrt(magSq));
        Util.projectAlongZEq(prevLoc.tri.plane, prel);
      }
    }

    // The overload builds the position and velocity; facing, steer, seek, target door, elevator
    // data and node restrictions are added after it.
    UpdatePacket pck = calcTravel(kb, param, dt, dropoutHits, prel, steer, seek.transientPathFilter);
    pck.orient = calcOrient(kb, param, dt, steer, pck.vel);
    pck.displayOrient = calcDisplayOrient(kb, param, dt, steer, pck.vel, pck.loc, pck.orient, seek);
    pck.steer = steer;
    pck.seek = seek;
    // The target door is read from the current path, not the cached one, so the packet carries the
    // latest choice.
    pck.targetDoor = this.getTargetDoor(true);
    pck.elevatorInfo = getElevatorInfo(kb.getElevatorModel(), kb.getMesh(), pck.loc);
    pck.tempElevatorRestrictions = pck.loc.tri.node.getElevatorRestrictions();
    return pck;
  }


  public Pair<ANode, DoorDir> getTargetDoor(boolean queryMesh) {
    // Without a mesh query the door cached at the last update is returned. With one, it comes from
    // the current path and is null when there is no path follow or path.
    if (!queryMesh) {
      return d_occ.targetDoor;
    } else {
      PathFollow pf = this.getPathFollow();
      if (pf == null) {
        return null;
      }
      IPath path = pf.getPath();
      if (path == null) {
        return null;
      }
      return path.getTargetDoor();
    }
  }


  public boolean isSeverelyInjured() {
    return this.getAiCore() instanceof SevereInjuryAiCore;
  }


  public boolean isAwaitingAssistance() {
    // Waiting for assistance means having the requires-assistance core while no AssistedBy
    // relation is attached yet.
    return this.getAiCore() instanceof ReqAssistedByAiCore
        && this.getRelation(IRelation$AssistedBy.class) == null;
  }


  public boolean isControlled() {
    return this.getCurrentGoal() instanceof ControlledOccGoal;
  }


  private Vector3d calcOrient(KB kb, Param param, double dt, Steer steer, Vector3d pvel) {
    return this.calcOrient(kb, param, dt, d_occ.orient, steer.goalOrient, steer.turnVel,
        pvel, steer.vel, steer.collisionFilter);
  }


  private Vector3d calcOrient(KB kb, Param param, double dt, Vector3d prevOrient, Vector3d orient,
      double rotVel, Vector3d pvel, Vector3d vel, Predicate<OccAgent> collisionFilter) {
    // Priority: an explicit non-zero goal facing, then a rotational speed when no facing is given,
    // then the direction of the resulting velocity. With inertia the goal facing is approached at
    // a limited turn rate; without it the facing snaps.
    Vector3d pdir;
    if (param.inertia) {
      if (orient != null && !GeomConstants.VEC3D_ZERO.equals(orient)) {
        pdir =
            getNewOrientation(kb, prevOrient, Util.projectAlongZ(Z_PLANE, orient),
                d_occ.vel, pvel, vel, dt, collisionFilter);
      } else if (orient == null && !Double.isNaN(rotVel)) {
        pdir = getNewOrientation(prevOrient, rotVel, dt);
      } else {
        pdir = Util.projectAlongZ(Z_PLANE, pvel);
      }
    } else {
      if (orient != null && !GeomConstants.VEC3D_ZERO.equals(orient)) {
        pdir = Util.projectAlongZ(Z_PLANE, orient);
      } else if (orient == null && !Double.isNaN(rotVel)) {
        pdir = getNewOrientation(prevOrient, rotVel, dt);
      } else {
        pdir = Util.projectAlongZ(Z_PLANE, pvel);
      }
    }
    return pdir;
  }


  private Vector3d calcDisplayOrient(KB kb, Param param, double dt, Steer steer, Vector3d pvel,
      TriPoint pcom, Vector3d alignedOrient, SeekCurve seek) {
    // Shapes that prefer lateral avoidance face toward the seek curve at parameter 1 while their
    // motion keeps the aligned facing. Without a usable point they keep their display facing.
    if (this.getShape().getPrefersLateralAvoidance()) {
      if (seek.curve != null) {
        Vector3d toCurve = Util3D.vector(pcom.p, seek.curve.get(1));
        Util3D.safeNormalize(toCurve, 1e-6);
        if (toCurve.lengthSquared() > 0) {
          // translate using physics; only difference from aligned is facing direction
          return calcOrient(kb, param, dt, d_occ.displayOrient, toCurve, Double.NaN, pvel, steer.vel,
              steer.collisionFilter);
        }
      }
      return d_occ.displayOrient; // just return the current orientation
    } else {
      return alignedOrient; // perfectly aligned body shape, so orientation is aligned
    }
  }


  private static Collection<ANode> getPossibleElevatorRooms(Pair<ANode, DoorDir> targetDoor) {
    // Only the room behind the target door counts, and only when that room is an elevator level.
    if (targetDoor != null) {
      ANode dest = targetDoor.v1.getDestNode(targetDoor.v2);
      if (dest != null && dest.getElevatorLevel() != null) {
        return Collections.singleton(dest);
      }
    }
    return Collections.emptySet();
  }


  private ElevatorInfo getElevatorInfo(ElevatorModel elevatorModel, Mesh mesh, TriPoint pcom) {
    // Inside an elevator, only a destination is reported and the call level stays null, which
    // makes update request a discharge. The current node is expected to be set here.
    ElevatorLevel cur = d_occ.curNode.getElevatorLevel();
    if (cur != null) {
      ElevatorLevel dest = this.getElevatorTargetLevel(cur.getElevator(), true, null);
      if (dest == null) {
        return null;
      }
      return new ElevatorInfo(null, dest);
    }

    Collection<ANode> targets;
    // Controlled agents may call any elevator; others only the one behind their target door.
    if (this.getCurrentGoal() instanceof ControlledOccGoal) {
      targets = elevatorModel.getAllElevatorRooms();
    } else {
      targets = OccAgent.getPossibleElevatorRooms(this.getTargetDoor(true));
    }

    if (!targets.isEmpty()) {
      double maxCallDist = -Double.MAX_VALUE;
      for (ANode target : targets) {
        double dcall = target.getElevatorLevel().getElevator().getCallDistance();
        if (dcall > maxCallDist) {
          maxCallDist = dcall;
        }
      }

      // The search reaches the largest call distance plus the body radius, plus 0.1 when that
      // distance is tiny. Call distance 0 and radius 0.3 give 0.4, and the mesh query adds the
      // radius again.
      double buff = maxCallDist <= 0.1 ? 0.1 : 0.0;
      double dist = maxCallDist + buff + this.getGeometryRadius();
      Predicate<PathChange> pred = (e) -> (e.edge != null && e.edge.isDoor());
      for (EdgeDist ed : mesh.getCloseEdges(pcom.tri, pcom.p, pcom.tri.node,
          dist + d_occ.bodyShape.getGeomRadius(), pred)) {
        WingedEdge edge = ed.edge;
        assert edge.isDoor();
        ANode node1 = edge.getNode1();
        ANode node2 = edge.getNode2();
        for (ANode node : new ANode[] { node1, node2 }) {
          if (node != null && node.getElevatorLevel() != null) {
            ANode el = node;
            // A door counts when it borders a candidate elevator room and the gap to it, less
            // radius and buffer, is within that elevator's call distance. The first such door with
            // a known destination wins.
            if (targets.contains(el) &&
                theUtil.le(Math.sqrt(ed.distSq) - this.getGeometryRadius() - buff, el
                    .getElevatorLevel().getElevator().getCallDistance(), 1E-6)) {

              cur = el.getElevatorLevel();
              ElevatorLevel dest = this.getElevatorTargetLevel(cur.getElevator(), false, cur);
              if (dest != null) {
                return new ElevatorInfo(cur, dest);
              }
            }
          }
        }
      }
    }

    return null;
  }


  /**
   * Get an adjusted path desired direction by considering the wall the occupant is
   * touching and the originally input desired direction.
   */
  private void correctTravelDirForWallSlide(KB kb, Vector3d desVel, Vector3d out,
      WallSlider wallSlider) {
    // out may be the same vector as desVel, as calcTravel passes it; the slide vector is computed
    // before out is written. The debug flag records whether a wall affected travel.
    assert out != null;
    Vector3d vec = Util.getSlideDir(this, desVel, wallSlider, false, false);
    kb.getProps().setDbg(d_occ, "geom_collide", vec != null);
    if (vec == null) {
      out.set(desVel);
    } else {
      out.set(vec);
    }
  }


  private OccAgent correctTravelDirForAgentSlide(List<OccAgent> hits, Vector3d vel, Vector3d out) {
    // Output starts as the unchanged velocity, so an empty hit list leaves travel as is.
    out.set(vel);

    if (hits.isEmpty()) {
      return null;
    }

    Point2d p = new Point2d(d_occ.loc.x, d_occ.loc.y);
    Vector2d v = new Vector2d(vel.x, vel.y);
    OccAgent ret = null;
    {
      // best starts at 0, so only neighbours ahead of or beside the travel direction can be
      // chosen; the most directly ahead wins.
      double best = 0;
      final double h = d_occ.bodyShape.getHeight();
      for (OccAgent hit : hits) {
        Occupant h0 = hit.getOcc();
        Point3d otherLoc = h0.loc;
        Point2d p0 = new Point2d(otherLoc.x, otherLoc.y);
        // Neighbours that do not overlap in height are skipped.
        if (d_occ.loc.z + h < otherLoc.z
            || d_occ.loc.z > otherLoc.z + h0.bodyShape.getHeight()) {
          continue;
        }
        // Only touching neighbours count: centre distance within the sum of enclosing radii, with
        // a 0.01 tolerance.
        if (!theUtil.le(p.distance(p0),
            this.getCollisionShape().getEnclosingRadius()
                + hit.getCollisionShape().getEnclosingRadius(),
            1E-2)) {
          continue;
        }

        {
          Vector2d v0 = Util2D.vector(p, p0);
          v0.normalize();
          double dot = v.dot(v0);
          if (dot >= best) {
            best = dot;
            ret = hit;
          }
        }
      }
    }

    if (ret != null) {
      Point3d phit = ret.getOcc().loc;
      // Unit vector perpendicular, in XY, to the line toward the hit agent, so travel slides along
      // its edge.
      Vector3d dir = new Vector3d(d_occ.loc.y - phit.y, phit.x - d_occ.loc.x, 0);
      dir.normalize();
      double dot = Util3D.normalize(vel).dot(dir);
      // Travel is projected onto that perpendicular. A projection within 0.17 of zero, meaning
      // nearly head-on, gives a zero vector and the agent stops.
      dir.scale(theUtil.eq0(dot, 0.17) ? 0 : dot);
      out.set(dir);

      return ret;
    } else {
      return null;
    }
  }


  private List<OccAgent> getPotentialAgentHits(KB kb, Vector3d rel, double dist, double dt, Steer steer) {
    // Negligible horizontal travel has no neighbours to hit.
    if (theUtil.eq0(rel.x * rel.x + rel.y * rel.y, 1e-6)) {
      return Collections.emptyList();
    }
    // The search radius covers this agent's speed plus the fastest speed in use over dt, plus its
    // enclosing radius, so any agent able to close the gap this step is found.
    double extDist = (dist + kb.getMaxInUseVel()) * dt +
        this.getCollisionShape().getEnclosingRadius();
    return kb.findOccs(OccLocator.testCyl(this, extDist),
            OccLocator.exclude(this, steer.collisionFilter), false);
  }


  public IAgentBodyShape getShape() {
    return d_occ.bodyShape;
  }


  public IAgentBodyShape getCollisionShape() {
    // Body shape scaled by the occupant's collision factor; the overload below applies the given
    // factor directly.
    return d_occ.bodyShape.adjust(d_occ.getCollisionFactor());
  }


  public IAgentBodyShape getCollisionShape(double squeezeFactor) {
    return d_occ.bodyShape.adjust(squeezeFactor);
  }


  /**
   * Assuming worst-case.
   */
  private static double getEarliestPossibleHitTime(Point3d loc0, double radius0, double speed0,
      OccAgent other, double radius1, double speed1) {
    // A lower bound on contact time, the XY gap over the closing speed: centres 3 apart, radii
    // 0.25 each and speeds 1 and 0.5 give 2.5 / 1.5 = 1.667.
    double dist = Util.dist2d(loc0, other.getPos());
    dist -= radius0 + radius1;
    return dist / (speed0 + speed1);
  }


  /**
   * Identify the first agent that will be hit along a trajectory.
   */
  public Pair<OccAgent, Double> detectOccCollision(KB kb, Collection<OccAgent> others,
      Function<OccAgent, IAgentBodyShape> otherBodyShape,
      Function<OccAgent, Vector3d> otherVel, IAgentBodyShape body, Point3d pStart,
      Vector3d rel, double tmin, double tmax, boolean visibleOnly) {
    // Returns the earliest hit as a time offset by tmin, or a null agent with Double.MAX_VALUE
    // when nothing is hit within the window.
    OccAgent maxhit = null;

    double hitTime = Double.MAX_VALUE;
    double vel = rel.length();
    double radius0 = body.getEnclosingRadius();

    Iterator<OccAgent> it = others.iterator();
    while (it.hasNext()) {
      OccAgent x = it.next();
      if (x == this) {
        continue;
      }
      IAgentBodyShape b = otherBodyShape.apply(x);
      Vector3d rel0 = otherVel.apply(x);

      double vel0 = rel0.length();

      // Relies on others being sorted by the lower bound: once it exceeds the best time, no later
      // agent can hit sooner, so the scan stops.
      if (OccAgent.getEarliestPossibleHitTime(body.getCenter(), radius0, vel, x, b.getEnclosingRadius(),
          vel0) > hitTime) {
        break;
      }

      // Collision time is measured from the segment start. Times at or beyond the segment length
      // or not earlier than the best are ignored, and visibility is tested only after these checks
      // pass.
      double occTime =
          Inter.getOccCollision(body, rel, b, rel0, 1e-6);

      if (Double.isInfinite(occTime)) {
        continue;
      } else if (occTime >= tmax - tmin) {
        continue;
      } else if (occTime >= hitTime) {
        continue;
      } else if (visibleOnly && !this.isVisible(kb, x)) {
        continue;
      }
      // A negative time means the shapes already overlap, so it is clamped to the segment start.
      hitTime = Math.max(0, occTime);
      maxhit = x;
    }

    if (hitTime < Double.MAX_VALUE) {
      hitTime += tmin;
    }
    return new Pair<>(maxhit, hitTime);
  }


  public List<OccAgent> sortPotentialCollisionAgents(Function<OccAgent, IAgentBodyShape> otherBodyShape,
      ToDoubleFunction<OccAgent> otherVel,
      IAgentBodyShape body, double vel, Collection<OccAgent> others) {
    List<OccAgent> array;
    // A random-access list is sorted through indexes without copying; other collections are copied
    // first.
    if (others instanceof RandomAccess && others instanceof List) {
      array = (List<OccAgent>) others;
    } else {
      array = new ArrayList<>(others);
    }
    Point3d c = body.getCenter();
    double radius0 = body.getEnclosingRadius();
    Function<OccAgent, Double> minTime =
        (x) -> OccAgent.getEarliestPossibleHitTime(c, radius0, vel, x,
            otherBodyShape.apply(x).getEnclosingRadius(), otherVel.applyAsDouble(x));
    // Bounds are computed once per agent so the comparator does not recompute them during sorting.
    final double[] timesMade = new double[array.size()];
    for (int k = 0; k < array.size(); k++) {
      timesMade[k] = minTime.apply(array.get(k));
    }
    return
        IntStream.range(0, array.size()).boxed().sorted((x, y) -> Double.compare(timesMade[x], timesMade[y]))
            .map((idx) -> array.get(idx)).collect(Collectors.toList());
  }


  public Pair<OccAgent, Double> getOccCollision(KB kb, double maxTravelTime,
      Function<OccAgent, IAgentBodyShape> otherBodyShape, Function<OccAgent, Vector3d> otherVel,
      ToDoubleFunction<OccAgent> otherSpeed,
      Function<Point3d, IAgentBodyShape> bodyShape, Vector3d vel, Point3d p,
      List<EdgeCrossing> crossings, Collection<OccAgent> neighbors, boolean sorted,
      boolean visibleOnly) {
    return getOccCollision(kb, maxTravelTime, otherBodyShape, otherVel,
        otherSpeed, bodyShape, vel, p, crossings, neighbors, Predicates.alwaysTrue(), sorted, visibleOnly);
  }


  public Pair<OccAgent, Double> getOccCollision(KB kb, double maxTravelTime,
      Function<OccAgent, IAgentBodyShape> otherBodyShape, Function<OccAgent, Vector3d> otherVel,
      ToDoubleFunction<OccAgent> otherSpeed,
      Function<Point3d, IAgentBodyShape> bodyShape, Vector3d vel, Point3d p,
      List<EdgeCrossing> crossings, Collection<OccAgent> neighbors, Predicate<OccAgent> collisionFilter,
      boolean sorted, boolean visibleOnly) {

    // The default result is no agent at the full travel time, which is also returned when there
    // are no neighbours.
    Pair<OccAgent, Double> hit = new Pair<>(null, maxTravelTime);
    if (neighbors.isEmpty()) {
      return hit;
    }
    // Sorting comes before filtering so detectOccCollision can stop early.
    if (!sorted) {
      neighbors = sortPotentialCollisionAgents(otherBodyShape, otherSpeed, bodyShape.apply(p),
          vel.length(), neighbors);
    }
    if (!Predicates.alwaysTrue(collisionFilter)) {
      neighbors = theUtil.filter(neighbors, collisionFilter);
    }
    double time = 0;
    Point3d ptAt = p;
    Vector3d travelDir = vel;
    Vector3d edgeTangent = new Vector3d(travelDir);
    double edgeTangentLength = Util3D.safeNormalize(edgeTangent, 1e-9);

    // The path is split into straight segments at crossings that change direction; each segment is
    // tested from its start point over its time window, and the first hit ends the walk.
    for (int i = 0; i < crossings.size(); i++) {
      EdgeCrossing ec = crossings.get(i);
      Vector3d nextTangent = new Vector3d(ec.tangentVel);
      double nextMag = Util3D.safeNormalize(nextTangent, 1e-9);
      // A crossing that keeps the direction does not split the segment.
      if (edgeTangent.epsilonEquals(nextTangent, 1e-6)) {
        continue;
      }

      // A zero-length direction has nothing to test.
      if (edgeTangentLength > 0) {
        Pair<OccAgent, Double> hit0 = this.detectOccCollision(kb, neighbors, otherBodyShape,
            otherVel, bodyShape.apply(ptAt), ptAt, travelDir, time, ec.t, visibleOnly);
        if (hit0.v2 < hit.v2) {
          hit = hit0;
          time = hit.v2;
          break;
        }
      }

      ptAt = ec.enterLoc.p;
      time = ec.t;
      travelDir = ec.tangentVel;

      edgeTangent = nextTangent;
      edgeTangentLength = nextMag;
    }

    // The last segment runs from the final direction change to the current best time.
    if (time < hit.v2) {
      Pair<OccAgent, Double> hit0 = this.detectOccCollision(kb, neighbors, otherBodyShape, otherVel,
          bodyShape.apply(ptAt), ptAt, travelDir, time, hit.v2, visibleOnly);
      if (hit0.v2 < hit.v2) {
        hit = hit0;
      }
    }

    return hit;
  }


  public Predicate<PathChange> generatePathFilter(KB kb, Predicate<Tri> tacc, Predicate<WingedEdge> eacc,
      PathFilterType pfType) {

    final Predicate<WingedEdge> eacc0 = getEdgeFilter(kb, eacc, pfType);
    final Predicate<Tri> tacc0 = getTriFilter(kb, tacc, pfType);

    // Edges must pass the edge filter, one-way rules when obeyed, and the blocked-triangle check.
    Predicate<PathChange> pc = PathFilters.filterEdges(eacc0);
    if (d_occ.obeyOnewayDoors) {
      pc = Predicates.and(pc, PathFilters.rejectInvalidOnewayCrossings());
    }
    pc = Predicates.and(pc, PathFilters.rejectBlockedTriCrossings()); //- rejects Blocked tri crossings

    switch (pfType) {
    case POINT_TO_POINT:
    case LOCAL:
    case TRANSIENT:
      // Point-to-point, local and transient paths may also take correction moves, which are OR'd
      // in and can admit changes rejected above.
      pc = Predicates.or(pc, getCorrectionFilter(eacc0));
      break;
    default:
      break;
    }

    // Component restrictions may also admit changes; the triangle filter is AND'd last, so it
    // applies to every accepted change.
    pc = Predicates.or(pc, getCompRestrPathFilter());
    pc = Predicates.and(pc, PathFilters.filterTriangles(true, tacc0));

    return pc;
  }


  private Predicate<WingedEdge> getEdgeFilter(KB kb, Predicate<WingedEdge> eacc, PathFilterType pfType) {
    // Point-to-point, local and door-to-goal filters reject permanently closed doors; a formation
    // member may still use doors its leader is partly through, and the restricted-door filter is
    // applied after that, so it still holds.
    switch (pfType) {
    case POINT_TO_POINT:
    case LOCAL:
    case DOOR_TO_GOAL:
      eacc = Predicates.and(eacc, EdgeFilters.rejectPermanentlyClosedDoors());
      IFormationLeaderAgent formationLeader = getOcc().formationLeader;
      if (formationLeader != null) {
        eacc =
            Predicates.or(eacc, new EdgeFilters.AcceptPartiallyTraversedDoors(formationLeader));
      }
      eacc = Predicates.and(eacc, getOcc().getRestrictedDoorsFilter(getCurrentGoal()));
      break;

    case TRANSIENT:
      // disable all exit doors unless exiting
      if (getCurrentGoal() instanceof ExitGoal) {
        ExitGoal goal = (ExitGoal) getCurrentGoal();
        if (goal.exits != null) {
          eacc =
              Predicates.and(eacc, EdgeFilters.filterExits(Filters.accept(goal.exits)));
        }
      } else if (!(getCurrentGoal() instanceof ControlledOccGoal)) {
        eacc = Predicates.and(eacc, EdgeFilters.rejectAllExits());
      }

      // disable all closed doors
      eacc = Predicates.and(eacc, EdgeFilters.rejectAllClosedDoors());

      formationLeader = getOcc().formationLeader;
      if (formationLeader != null) {
        eacc =
            Predicates.or(eacc, new EdgeFilters.AcceptPartiallyTraversedDoors(formationLeader));
      }
      eacc = Predicates.and(eacc, getOcc().getRestrictedDoorsFilter(getCurrentGoal()));
      break;

    default:
      break;
    }
    return eacc;
  }


  private Predicate<Tri> getTriFilter(KB kb, Predicate<Tri> tacc, PathFilterType pfType) {
    // A group's restrictions replace the occupant's own.
    OccProfileSim$CompRestrictions compRestr =
        getOcc().occupantGroup != null ? getOcc().occupantGroup.componentRestrictions : getOcc().compRestrictions;
    if (compRestr != null) {
      Predicate<Tri> filter = compRestr.getRestrictedCompsFilter(getCurrentGoal());
      tacc = Predicates.and(tacc, filter);
    }
    return tacc;
  }


  private Predicate<PathChange> getCompRestrPathFilter() {
    OccProfileSim$CompRestrictions compRestr =
        getOcc().occupantGroup != null ? getOcc().occupantGroup.componentRestrictions : getOcc().compRestrictions;
    if (compRestr != null) {
      return compRestr.getRestrictedPathFilter(getCurrentGoal());
    } else {
      // Always false when there are no restrictions, so OR-ing it in generatePathFilter admits
      // nothing extra.
      return Predicates.alwaysFalse();
    }
  }


  private Predicate<PathChange> getCorrectionFilter(Predicate<WingedEdge> eacc0) {
    // Corrections back into the current node are allowed. For each non-boundary edge of the
    // current triangle that the edge filter rejects and that has the same node on both sides, its
    // door direction relative to that triangle is also accepted.
    Predicate<PathChange> pc = PathFilters.acceptNodeCorrections(d_occ.curNode);
    for (int i = 0; i < 3; i++) {
      WingedEdge e = d_occ.tri.eu[i].wedge;
      if (!e.isBoundary() && !eacc0.test(e)) {
        if (e.getNode1() == e.getNode2()) {
          DoorDir dir = e.getDir(d_occ.tri);
          pc = Predicates.or(pc, PathFilters.acceptDoorDir(e, dir));
        }
      }
    }

    return pc;
  }


  public EdgeCrossing getCrossedEdges(Mesh mesh, TriPoint p, Vector3d rel,
      Predicate<PathChange> pc,
      double dt) throws CrossedEdgesException {

    EdgeCrossing ec = mesh.getCrossedEdges(p.tri, p.p, rel, pc, dt);

    //- Check if the current door has to be handled specially
    if (d_occ.curNode != p.tri.node && rel.lengthSquared() > 0) {
      WingedEdge e = getEdge(p);
      if (e == null) {
        LOGGER.log(Level.WARNING, String.format("[OccAgent.getCrossedEdges] failed to find current edge: " +
            "occ=%s, curNode=%s, tri.node=%s, loc=%s%n", d_occ.name, d_occ.curNode.name, p.tri.node.name, p));
      } else {
        EdgeCrossing cec = ec;
        if (cec != null) {
          // Walks to the end of the parent chain, the earliest crossing; if it already enters
          // through the door edge's triangles, the mesh result stands.
          while (cec.parent != null) {
            cec = cec.parent;
          }
          if (cec.enterLoc.tri == e.t1 || cec.enterLoc.tri == e.t2) {
            return ec;
          }
        }

        DoorDir dir = e.getDir(rel);
        // Applies only when the motion crosses the door in a direction other than the one facing
        // the assigned node.
        if (dir != null && dir != e.getDir(d_occ.curNode)) {
          if (!pc.test(new PathChange(p.tri, e))) {
            // A rejected crossing becomes a boundary at time 0, which stops the agent at once.
            ec = new EdgeCrossing(null, e, p.p, p.tri, p.p, new Vector3d(rel),
                0.0, EdgeCrossing.Type.BOUNDARY);
          } else {
            // An accepted crossing is made at time 0 from the current point to the full-step end,
            // and is attached as the earliest crossing of the chain or used alone.
            Point3d p1 = Util3D.linePoint(p.p, rel, dt);
            EdgeCrossing ec0 = new EdgeCrossing(null, e, p.p, p.tri, p1, new Vector3d(rel),
                0.0,
                EdgeCrossing.Type.CROSS);
            if (cec != null) {
              cec.parent = ec0;
            } else {
              ec = ec0;
            }
          }

          ec.finalizeCrossings();
        }
      }
    }

    return ec;
  }


  private WingedEdge getEdge(TriPoint p) {
    // Looks for the edges of the triangle across which the assigned node lies.
    int n = 0;
    WingedEdge ret = null;
    for (int i = 0; i < 3; i++) {
      WingedEdge e1 = p.tri.eu[i].wedge;
      ANode node3 = e1.getAdjNode(p.tri.node);
      if (node3 == d_occ.curNode) {
        n++;
        ret = e1;
      }
    }
    // One match is taken directly, and the point is asserted to lie on it; no match gives null.
    if (n == 1) {
      assert ret.whichSide(p.p, 1e-6) == 0;
      return ret;
    } else if (n == 0) {
      return null;
    } else {
      ret = null;
      // With several matches, the edge nearest the point wins, but only within a squared distance
      // of 1e-9; otherwise null is returned.
      double minDistSq = 1E-9;
      for (int i = 0; i < 3; i++) {
        WingedEdge e = p.tri.eu[i].wedge;
        ANode node = e.getAdjNode(p.tri.node);
        if (node == d_occ.curNode) {
          double distSqToNearestPtOnLineSeg =
              Inter3D.distSqToNearestPtOnLineSeg(e.p1(), e.p2(), p.p);
          if (distSqToNearestPtOnLineSeg < minDistSq) {
            minDistSq = distSqToNearestPtOnLineSeg;
            ret = e;
          }
        }
      }
      return ret;
    }
  }


  private static double getCollisionRadius(Mesh mesh, Occupant occ, boolean useGeomRadius) {
    // Uses the mesh's cached radius for the geometry or occupant radius, plus 1e-6 as a margin.
    return mesh.getCachedRadius(
        useGeomRadius ? occ.bodyShape.getGeomRadius() : occ.bodyShape.getOccRadius())
        +
        1e-6;
  }


  public IAgentBodyShape getGeomCollisionShape(KB kb, boolean makeCyl,
      boolean tightGeometry) {
    return getGeomCollisionShape(kb, this.getPos(), makeCyl, tightGeometry);
  }


  public IAgentBodyShape getGeomCollisionShape(KB kb, Point3d pCom, boolean makeCyl,
      boolean tightGeometry) {
    return OccAgent.getGeomCollisionShape(this.getOcc(), kb, pCom, makeCyl, tightGeometry);
  }


  public static IAgentBodyShape getGeomCollisionShape(Occupant occ, KB kb, Point3d pCom, boolean makeCyl,
      boolean tightGeometry) {
    IAgentBodyShape body = occ.bodyShape;
    // A cylinder of the cached radius is used for cylinder bodies, when asked, or without reactive
    // steering; otherwise the real body is moved to the point.
    if (body instanceof CylinderShape || makeCyl || !kb.getParams().reactive_steering) {
      final double radius = OccAgent.getCollisionRadius(kb.getMesh(), occ, tightGeometry);
      return new CylinderShape(pCom, radius, radius, body.getHeight(), body.getDir(), occ.id);
    } else {
      return body.moveTo(pCom);
    }
  }


  public boolean hasTightGeomRepresentation() {
    return this.getOccupantRadius() != this.getGeometryRadius();
  }


  private EdgeCrossings getEdgeCrossings(KB kb, Param param, double dt,
      Collection<OccAgent> dropoutNeighbors, Vector3d rel,
      Predicate<PathChange> pacc,
      Steer steer) {
    //- occupant is not moving anymore (so skip collision calculation)
    if (rel.dot(rel) <= 1e-12) {
      // A stationary agent has no crossings and no hit, and its travel time is 0.
      return new EdgeCrossings(Collections.emptyList(), 0, null);
    }

    try {
      double maxTime = dt;
      List<EdgeCrossing> crossings = Collections.emptyList();
      Mesh mesh = kb.getMesh();
      TriPoint pr = this.getLoc();
      double crossTime = maxTime;

      EdgeCrossing ec = this.getCrossedEdges(mesh, pr, rel, pacc, maxTime);
      // A terminal crossing caps the travel time.
      if (ec != null && ec.type.terminal) {
        maxTime = ec.t;
        crossTime = maxTime;
      }

      // collision with the geometry boundary
      IAgentBodyShape geomShape = this.getGeomCollisionShape(kb, pr.p, false, steer.tightGeometry);
      // Boundary hits use the geometry shape; a free-pass vehicle already touching the boundary
      // retries with a cylinder so it is not pinned.
      EdgeCrossing boundaryHit = mesh.getBoundaryHit(pr.tri, pr.p, rel, pacc, maxTime, geomShape);
      if (d_vehicle != null && d_vehicle.getFreePass() && boundaryHit != null && boundaryHit.t <= 1e-6) {
        // retry with a cylinder when a free-pass vehicle is already touching the boundary
        IAgentBodyShape cylShape = this.getGeomCollisionShape(kb, pr.p, true, steer.tightGeometry);
        boundaryHit = mesh.getBoundaryHit(pr.tri, pr.p, rel, pacc, maxTime, cylShape);
      }
      if (boundaryHit != null) {
        assert boundaryHit.t < maxTime || boundaryHit.t == 0.0 && maxTime == 0.0;
        maxTime = boundaryHit.t;
        // A boundary reached at once stops the agent with no crossings.
        if (theUtil.eq0(maxTime, 1e-6)) {
          return new EdgeCrossings(Collections.emptyList(), 0, null);
        }
        // Drops crossings at or after the new limit by stepping to earlier parents.
        while (ec != null && ec.t >= maxTime) {
          ec = ec.parent;
        }
      }
      if (ec != null) {
        crossings = ec.flatten();
      }

      // collision with other agents
      double collisionFactor = this.getCollisionFactor(steer.squeezeFactor);
      // Neighbours are treated as fixed for this step, with zero velocity and speed, and the agent
      // uses its body scaled by the steer's squeeze.
      Pair<OccAgent, Double> hitPair =
          getOccCollision(kb, maxTime, OccAgent::getCollisionShape, (x) -> GeomConstants.VEC3D_ZERO,
              (x) -> 0.0, (pCom) -> d_occ.bodyShape.adjust(pCom, collisionFactor), rel, pr.p, crossings,
              dropoutNeighbors, false, COLLIDE_ONLY_IF_VISIBLE);
      // A free-pass vehicle ignores a hit at time 0 so it can push through.
      boolean freePassHit = d_vehicle != null && d_vehicle.getFreePass() && hitPair != null
          && hitPair.v2.doubleValue() <= 1e-6;
      if (hitPair.v2 < maxTime && !freePassHit) {
        maxTime = hitPair.v2;
        if (theUtil.eq0(maxTime, 1e-6)) {
          return new EdgeCrossings(Collections.emptyList(), 0, hitPair.v1);
        }
      }

      // When travel was cut short, crossings are recomputed up to the new limit so none beyond the
      // stopping point survive.
      if (maxTime < crossTime) {
        EdgeCrossing ec1 = getCrossedEdges(mesh, pr, rel, pacc, maxTime);
        if (ec1 != null) {
          if (ec1.type.terminal) {
            maxTime = ec1.t;
          }

          crossings = ec1.flatten();
        } else {
          crossings = Collections.emptyList();
        }
      }

      // A path ending at a boundary crossing stops the agent.
      if (!crossings.isEmpty() && crossings.get(crossings.size() - 1).type == Type.BOUNDARY) {
        return new EdgeCrossings(Collections.emptyList(), 0, null);
      } else {
        return new EdgeCrossings(crossings, maxTime, hitPair.v1);
      }
    } catch (CrossedEdgesException e) {
      // A crossing failure stops the agent for this step instead of propagating.
      assert false : String.format("Agent `%s` had a problem with edge crossing.", this.getOcc().name);
      e.printStackTrace();
      return new EdgeCrossings(Collections.emptyList(), 0, null);
    }
  }


  private UpdatePacket calcTravel(KB kb, Param param, double dt, Collection<OccAgent> dropoutNeighbors,
      Vector3d dir,
      Steer steer, Predicate<PathChange> pacc) {
    UpdatePacket next;
    next = new UpdatePacket(d_occ);

    EdgeCrossings edgeCrossings = this.getEdgeCrossings(kb, param, dt, dropoutNeighbors, dir, pacc, steer);
    List<EdgeCrossing> crossings = edgeCrossings.crossings;
    double maxTime = edgeCrossings.maxt;
    // Free pass comes from the vehicle with inertia; without inertia every vehicle has it.
    boolean freePass = d_vehicle != null ? d_vehicle.getFreePass() : false;
    if (!param.inertia && d_vehicle != null) {
      freePass = true;
    }
    // Stopped at once, or a polygon cut short, zeroes the direction unless free pass applies.
    final boolean stopped = maxTime == 0;
    final boolean stoppedByPolygon = d_occ.bodyShape instanceof PolygonShape && maxTime < dt;
    if ((stopped || stoppedByPolygon) && !freePass) {
      dir = Util3D.scale(dir, 0);
    }
    next.occHit = edgeCrossings.occHit;
    PathFollow pf = this.getPathFollow();
    // The path-follow status is captured now so update can cache it.
    next.pfStatus = pf != null ? pf.getStatus(kb, this) : IDLING_STATUS;
    next.isCollidable = steer.collidable;
    return calcTravel(kb, param, dt, dropoutNeighbors, dir, maxTime, crossings, next);
  }


  private UpdatePacket calcTravel(KB kb, Param param, double dt, Collection<OccAgent> dropoutNeighbors,
      Vector3d dir, double maxTime, List<EdgeCrossing> crossings, UpdatePacket next) {
    // Re-entering a queue takes priority: the agent stays where it is with zero velocity.
    DoorDir reenterDir =
        getReenterDir(kb, dir, maxTime, crossings, d_occ.doorQueue);
    if (reenterDir != null) {
      next.reenterDir = reenterDir;
      next.vel = new Vector3d(0, 0, 0);
      return next;
    }

    EdgeCrossing crossEdge = null;
    EdgeCrossing legalCrossEdge = null;
    DoorQueue queue = d_occ.doorQueue != null ? d_occ.doorQueue.v1 : null;
    List<EdgeCrossing> lastCrossings = new ArrayList<>(crossings.size());
    for (int i = 0; i < crossings.size(); i++) {
      EdgeCrossing cros = crossings.get(i);
      // Only door edges of other nodes count, excluding the queue being left unless the formation
      // may pass it freely.
      if (!getRecordAsDoorEdge(kb, cros.edge, queue)) {
        continue;
      }

      // Door crossings later than the chosen queueable door, beyond 1e-9, are not reached this
      // step.
      if (legalCrossEdge != null && theUtil.gt(cros.t, legalCrossEdge.t, 1E-9)) {
        break;
      }

      lastCrossings.add(cros);

      DoorDir exitDir = cros.edge.getExitDir(cros.enterLoc.tri);
      // A queueable door becomes the candidate, and a later queueable door at the same time
      // replaces it.
      if (isQueueableDoor(kb, cros.edge, exitDir, cros.enterLoc.tri)) {
        legalCrossEdge = cros;
      }

      // Crossing an exit ends the scan, since nothing lies past it.
      if (cros.edge.isExit()) {
        break;
      }
    }
    TriPoint prevLoc;
    Vector3d pvel;
    // Doors before the queueable one are passed through without queuing.
    for (EdgeCrossing cros : lastCrossings) {
      if (cros == legalCrossEdge) {
        break;
      }
      next.crossedDoors.add(
          new Pair<>(cros.edge.data.node, cros.edge.getExitDir(cros.enterLoc.tri)));
    }
    if (legalCrossEdge != null) {
      crossEdge = legalCrossEdge;
      next.queueDoor = new Pair<>(crossEdge.edge.data.node,
          crossEdge.edge.getExitDir(crossEdge.enterLoc.tri));
      maxTime = crossEdge.t;

      // The queue door caps travel at its crossing, and the agent is placed just inside the edge,
      // shortened by its radius.
      prevLoc = adjustQueueLoc(crossEdge,
          kb.getMesh().getShortenedEdge(getGeometryRadius(), crossEdge.edge));

      pvel = crossEdge.tangentVel.lengthSquared() == 0 ? dir : crossEdge.tangentVel;
    } else if (crossings.isEmpty()) {
      // With no crossings the agent moves in a straight line within its triangle.
      prevLoc = new TriPoint(d_occ.tri, Util3D.linePoint(d_occ.loc, dir, maxTime));
      pvel = dir;
    } else {
      crossEdge = crossings.get(crossings.size() - 1);
      // An exit edge is treated like a queue: travel stops at it and the location is snapped
      // beside the edge.
      if (crossEdge.edge.isExit()) {
        maxTime = crossEdge.t;

        prevLoc = adjustQueueLoc(crossEdge,
            kb.getMesh().getShortenedEdge(getGeometryRadius(), crossEdge.edge));

        pvel = crossEdge.tangentVel;
      } else {
        // Otherwise the agent ends at the last crossing's destination in its entered triangle.
        prevLoc = new TriPoint(crossEdge.enterLoc.tri, crossEdge.destPt);

        pvel = crossEdge.tangentVel;
      }
    }
    // The moved distance is the step speed times the allowed time, used to scale the velocity in
    // calcLoc.
    calcLoc(kb, prevLoc, pvel, dir.length() * maxTime, dt, next);

    return next;
  }


  private TriPoint adjustQueueLoc(EdgeCrossing ec, SplitEdge virtualEdge) {
    // Triangles whose normal has no z part are vertical and cannot hold an occupant, so only
    // non-vertical ones qualify.
    boolean t1ok =
        ec.edge.t1 != null && !theUtil.eq0(ec.edge.t1.normal.z, 1e-9);
    boolean t2ok =
        ec.edge.t2 != null && !theUtil.eq0(ec.edge.t2.normal.z, 1e-9);

    Tri t;
    if (t1ok && t2ok) {
      Tri pt = ec.edge.triForPt(ec.enterLoc.p);
      // When both qualify and the triangle for the point holds it exactly, the point is used
      // unchanged; otherwise the one with the larger normal z, the flatter, is chosen.
      if (pt.containsExact(ec.enterLoc.p)) {
        return new TriPoint(pt, ec.enterLoc.p);
      }

      t = ec.edge.t1.normal.z > ec.edge.t2.normal.z ? ec.edge.t1 : ec.edge.t2;
    } else if (t1ok || t2ok) {
      t = t1ok ? ec.edge.t1 : ec.edge.t2;
    } else {
      LOGGER.log(Level.WARNING, String.format(
          "[0x22f9] Trying to queue at a door between two bad triangles: " + d_occ.name));
      LOGGER.log(Level.WARNING, String.format("[0x22f9] T1=%s, T2=%s", ec.edge.t1, ec.edge.t2));
      return ec.enterLoc;
    }

    WingedEdgeUse eu;
    if (ec.edge == t.eu[0].wedge) {
      eu = t.eu[0];
    } else if (ec.edge == t.eu[1].wedge) {
      eu = t.eu[1];
    } else {
      eu = t.eu[2];
    }

    Vector3d dir = eu.edgeDir();
    Vector3d dir2 = new Vector3d(dir.y, -dir.x, 0);
    boolean eq = false;
    // dir2 is the edge direction rotated in XY; the sign makes the probe steps go into the chosen
    // triangle.
    double side = eu.wedge.whichSide(dir2, 1e-9);
    if (side != 0 && eu.wedge.getTri(side) == t) {
      eq = true;
    }

    double sign = eq ? 1e-9 : -1e-9;

    // Starts from the closest point on the radius-shortened edge, or on the real edge when there
    // is none.
    Point3d center = virtualEdge != null
        ? virtualEdge.findClosest(ec.enterLoc.p)
        : Inter3D.nearestPointOnLineSeg(ec.edge.p1(), ec.edge.p2(), ec.enterLoc.p);
    if (center != null) {
      // Steps 1e-9 to 4e-9 off the edge until a point lies exactly inside the triangle; otherwise
      // a warning is logged and the crossing point is used.
      for (int i = 1; i < 5; i++) {
        Point3d pt2 = Util3D.linePoint(center, dir2, sign * i);
        if (t.containsExact(pt2)) {
          return new TriPoint(t, pt2);
        }
      }
    }

    LOGGER.log(Level.WARNING,
        String.format("[0x92384] Could not find a valid triangle location for occ: " + d_occ.name));
    return ec.enterLoc;
  }


  private DoorDir getReenterDir(KB kb, Vector3d dir, double crossTime, List<EdgeCrossing> crossings,
      Pair<DoorQueue, DoorDir> queueDoor) {
    DoorDir reenterDir = null;
    // Applies only to queues between two distinct rooms, and not when the formation may pass the
    // door freely.
    if (queueDoor != null && queueDoor.v1.getR1() != queueDoor.v1.getR2()) {

      if (getOcc().formationLeader != null
          && getOcc().formationLeader.isFreePassDoor(queueDoor.v1)) {
        // allowed to drag formation through door
        return reenterDir = null;
      }

      // exitQueue sets prevNode to the node before moving, so equality means the agent came out
      // into the room it started from.
      boolean reenter = d_occ.prevNode == d_occ.curNode;

      // A mismatch with this step's motion means re-entry. Released into its own room but moving
      // out re-enters along the queue direction; released into the other room but moving back
      // re-enters in the opposite direction.
      if (reenter != stayingInNode(dir, crossTime, crossings, queueDoor.v1)) {
        if (reenter) {
          reenterDir = queueDoor.v2;
        } else {
          reenterDir = queueDoor.v2.opposite();
        }
      }
    }
    return reenterDir;
  }


  private boolean stayingInNode(Vector3d dir, double crossTime, List<EdgeCrossing> crossings,
      DoorQueue queue) {
    assert queue != null;
    if (!crossings.isEmpty()) {
      EdgeCrossing cros = crossings.get(0);
      // If the first crossing goes through this queue's door in time, the answer is whether it
      // enters the previous node.
      if (cros.edge.isDoor() && cros.edge.data.node.doorQueue == queue && cros.t <= crossTime) {
        return cros.enterLoc.tri.node == d_occ.prevNode;
      }
    }
    // Otherwise the agent counts as staying only if it moves and its triangle belongs to the
    // previous node.
    return dir.lengthSquared() > 0 && d_occ.tri.node == d_occ.prevNode;
  }


  private void calcLoc(KB kb, TriPoint prevLoc, Vector3d dir, double movedDist, double dt,
      UpdatePacket next) {
    double maxMove = dir.length() * dt;
    // The location counts as changed when the triangle differs or the point moves more than 1% of
    // a full step, at most 1e-4.
    double tol = Math.min(maxMove * 0.01, 1e-4);
    next.locModified = d_occ.tri != prevLoc.tri
        || !d_occ.loc.epsilonEquals(prevLoc.p, tol);

    next.loc = prevLoc;
    next.displayLoc = prevLoc;
    // An attached formation member of a lateral-avoidance leader is shown at its helper spot while
    // its physical location is unchanged.
    AssistedEvacClientAgent aeca;
    // place the display location at the helper spot of the formation leader
    if (d_occ.formationLeader instanceof AssistedEvacClientAgent
        && d_occ.formationLeader.getOccAgent().getShape().getPrefersLateralAvoidance()) {
      aeca = (AssistedEvacClientAgent) d_occ.formationLeader;
      int idx = aeca.getAttachedSpot(this);
      if (idx != -1) {
        OccAgent aida = aeca.getOccAgent();
        next.displayLoc = aeca.getDesiredHelperPosition(kb, aida.getPos(), aida.getOcc().displayOrient, idx, this,
            d_occ.displayLoc, Predicates.alwaysTrue());
      }
    }
    if (maxMove == 0) {
      next.vel = new Vector3d(0, 0, 0);
    } else {
      next.vel = new Vector3d(dir);
      // Velocity is scaled by the fraction of the step actually travelled: speed 1, dt 0.5 and
      // 0.25 of travel time give half speed.
      next.vel.scale(movedDist / maxMove);
    }
  }


  private boolean getNodesConsistent() {
    if (d_occ.curNode == null) {
      return true;
    }
    // Logs a warning when the agent stands inside a triangle of a node other than its assigned
    // node; it returns true in every case, so update's assertion only triggers the log.
    if (d_occ.tri.test(d_occ.loc, 1e-6) == PointTest.INSIDE
        && d_occ.tri.node != d_occ.curNode) {
      LOGGER.log(Level.WARNING,
          String.format(
              "[OccAgent.checkNodeConsistency] failed: occ=%s, tri.node=%s, curNode=%s; loc=%s%n",
              d_occ.name, d_occ.tri.node.name, d_occ.curNode, getLoc()));
    }
    return true;
  }


  /**
   * Returns the maximum rotational speed that this occupant can achieve.
   */
  public double getMaxRotationalSpeed(KB kb) {
    if (!d_occ.canMove) {
      return 0;
    }

    return Double.POSITIVE_INFINITY;
  }


  private Vector3d getNewOrientation(KB kb, Vector3d initOrient, Vector3d pos,
      Vector3d prev, Vector3d pvel, Vector3d vel, double dt,
      Predicate<OccAgent> collisionPred) {
    OccAgent occ = this;

    if (pos.lengthSquared() > 0) {
      // A zero turn rate keeps the facing.
      double maxTurn = occ.getMaxRotationalSpeed(kb);
      if (maxTurn == 0) {
        return initOrient;
      }

      pos = new Vector3d(pos);
      pos.normalize();

      // A facing already within 0.001 of the goal snaps to it.
      if (initOrient.epsilonEquals(pos, .001)) {
        return pos;
      }

      Vector3d velDir = new Vector3d(vel);
      Util.safeNormalize(velDir, 1e-6);

      Vector3d turnTo = pos;
      // When the goal matches the requested direction, the agent turns toward the resulting
      // velocity instead, if that is non-zero.
      if (pos.epsilonEquals(velDir, 1e-6)) {
        velDir = new Vector3d(pvel);
        if (Util.safeNormalize(velDir, 1e-6) > 0) {
          turnTo = velDir;
        }
      }

      // The turn time is stopping plus restarting time, capped by the shape's turnaround time.
      // Speed 1, stop rate 2 and start rate 1 give 0.5 + 1 = 1.5, capped by a turnaround of 1 to
      // 1, so half a turn per second: 0.314 rad in 0.1 s.
      double vi = occ.getMaxVel(kb, occ.d_occ, 0.0, initOrient);
      double dtStart = OccAgent.calcStopTime(vi, occ.getMaxStopAccel(kb))
          + OccAgent.calcSpeedupTime(0, vi, occ.getMaxStartAccel(kb));
      dtStart = Math.min(dtStart, occ.d_occ.bodyShape.getMinTurnaroundTime());

      maxTurn = Math.min(dtStart == 0 ? Double.POSITIVE_INFINITY : Math.PI / dtStart, maxTurn);

      // The rotation axis comes from the two facings; opposite or equal facings give no axis, so
      // vertical is used.
      Vector3d z = Util3D.cross(initOrient, pos);

      if (z.lengthSquared() == 0) {
        z = GeomConstants.VEC3D_ZPOS;
      }
      double angle = Util3D.angle(initOrient, turnTo, z);

      // Angles are brought into [0, 2*pi) before clipping to the turn budget, and the sign of the
      // axis's z picks the turn direction.
      if (angle < 0) {
        angle += 2 * Math.PI;
      }

      double zDir = z.dot(GeomConstants.VEC3D_ZPOS);
      double turnAngle = Math.signum(zDir) * Math.min(angle, maxTurn * dt);

      if (d_vehicle == null) {
        return rotateZ(initOrient, turnAngle);
      } else {
        Vector3d ret = rotateZ(initOrient, turnAngle);
        if (d_vehicle.getFreePass()) {
          return ret;
        } else {
          // A vehicle without free pass rotates only if the rotated polygon hits nothing;
          // otherwise it keeps its facing.
          PolygonShape shape = ((PolygonShape) d_occ.bodyShape);
          shape = shape.translateToAndRotate(shape.getCenter(), turnAngle);
          if (shape.testCollisionAll(kb, 0.0, collisionPred, occ)) {
            return initOrient;
          } else {
            return ret;
          }
        }
      }
    } else {
      return initOrient;
    }
  }


  private static Vector3d getNewOrientation(Vector3d orient, double rotVel, double dt) {
    // A rotation speed essentially zero keeps a copy of the facing.
    if (theUtil.eq0(rotVel, 1e-6)) {
      return new Vector3d(orient);
    } else {
      return rotateZ(orient, rotVel * dt);
    }
  }


  private static Vector3d rotateZ(Vector3d initOrient, double angle) {
    // Rotates a copy about the z axis, so the argument is unchanged.
    Matrix3d rot = new Matrix3d();
    rot.rotZ(angle);
    Vector3d axis = new Vector3d(initOrient);
    rot.transform(axis);
    return axis;
  }


  private boolean getRecordAsDoorEdge(KB kb, WingedEdge edge, DoorQueue queue) {
    if (edge == null) {
      return false;
    }
    EdgeData edgeData = edge.data;
    if (edgeData == null) {
      return false;
    }
    if (!edge.isDoor()) {
      return false;
    }
    ANode node = edgeData.node;
    // A door of the assigned node is not a crossing.
    if (node == d_occ.curNode) {
      return false;
    }
    // The queue being left is not recorded again unless the formation may pass it freely.
    return node.doorQueue != queue
        || getOcc().formationLeader != null && getOcc().formationLeader.isFreePassDoor(queue);
  }


  private boolean isQueueableDoor(KB kb, WingedEdge edge, DoorDir dir, Tri tri) {
    // With reactive steering, a door whose queue refuses this direction is passed, not queued.
    if (kb.getParams().reactive_steering && !edge.data.node.doorQueue.isQueueable(kb, dir)) {
      return false;
    } else if (getOcc().formationLeader != null &&
        (getOcc().formationLeader.isFreePassDoor(edge.getDoorQueue())
            ||
            getOcc().formationLeader.isPartiallyInNodeFormation(edge.getDestNode(dir)))
    ) {
      return false;
    } else {
      // A door between two nodes queues only toward another node; a door with the same node on
      // both sides queues only toward another triangle.
      if (edge.getNode1() != edge.getNode2()) {
        return edge.getDestNode(dir) != d_occ.curNode;
      } else {
        return edge.getDestTri(dir) != d_occ.tri;
      }
    }
  }


  protected UpdatePacket getUpdatePacket() {
    return d_nextLoc;
  }


  @Override
  public void update(KB kb, Param param, double dt) {
    if (d_vehicle != null) {
      // The vehicle's pre- and post-update hooks wrap the commit.
      d_vehicle.preUpdate(kb, param, dt);
    }
    if (d_nextLoc != null) {
      update(kb, param, dt, d_nextLoc);
      // The packet is consumed, so a step without preMove commits nothing.
      d_nextLoc = null;
    } else if (d_occ.waiting
        && d_occ.doorQueue != null && d_occ.doorQueue.v1.isElevatorDoor()) {

      ANode dest = d_occ.doorQueue.v1.getDestination(d_occ.doorQueue.v2);
      // A waiting agent at an elevator door whose destination is not an elevator level is inside
      // the car, so a discharge is requested at the level it is leaving.
      if (dest == null || dest.getElevatorLevel() == null) {
        ANode origin = d_occ.doorQueue.v1.getSource(d_occ.doorQueue.v2);
        assert origin.getElevatorLevel() != null;
        kb.getElevatorModel().requestDischarge(origin.getElevatorLevel());
      }
    }
    if (d_vehicle != null) {
      d_vehicle.postUpdate(kb, param, dt);
    }
  }


  public boolean isVisible(KB kb, OccAgent x) {
    Mesh mesh = kb.getMesh();

    // Visible when any pair of visibility points has an unobstructed line; if either list is empty
    // the result is false.
    for (TriPoint lineTo : getShape().getVisibilityPoints(kb, this)) {
      for (TriPoint pointsToLine : x.getShape().getVisibilityPoints(kb, x)) {
        boolean obstructed =
            mesh.isPathObstructed(lineTo.tri, lineTo.p, pointsToLine.tri, pointsToLine.p, 0,
                EdgeFilters.acceptAll());
        if (!obstructed) {
          return true;
        }
      }
    }

    return false;
  }


  public double calcNextUpdate(KB kb, double dt) {
    // Realtime runs and the random-offset option use each agent's offset grid; otherwise the next
    // update is one step ahead.
    if (RANDOM_STEER_OFFSET || kb.getParams().realtime) {
      return calcNextRealtimeUpdate(d_realTimeModifier, dt, kb.getCurrentSimTime());
    } else {
      return kb.getCurrentSimTime() + dt;
    }

  }


  private static double calcNextRealtimeUpdate(double agentPct, double simTimeStep, double curTime) {
    // The agent updates at times offset by its fraction of a step. Fraction 0.3, step 0.5 and time
    // 2.0 give offset 0.15, (2.0 - 0.15) / 0.5 = 3.7, ceiling 4, so 2.15.
    double agentRealTimeOffset = agentPct * simTimeStep;
    double timeInAgentPeriodsSinceOffset = curTime - agentRealTimeOffset;
    double periodInAgentsSinceOffset = timeInAgentPeriodsSinceOffset / simTimeStep;
    // require a time on our offset grid that is larger than curTime
    double onGridAfterCur =
        agentRealTimeOffset + simTimeStep * Math.ceil(periodInAgentsSinceOffset);

    // possible for next condition to be true if our grid bumped up against a
    // grid-aligned curTime
    if (theUtil.le(onGridAfterCur, curTime, 1e-6)) {
      // A time already on the grid is pushed one step ahead: at time 2.15 the formula gives 2.15,
      // so 2.65 is returned.
      onGridAfterCur += simTimeStep;
    }

    assert simTimeStep == 0 || onGridAfterCur > curTime;

    return onGridAfterCur;
  }


  private void update(KB kb, Param param, double dt, UpdatePacket next) {
    assert d_nextLoc != null;

    double simTime = kb.getCurrentSimTime();

    double dmove;
    // On inferred stairs, the horizontal distance is stretched by the slope: 1 m flat at slope 0.5
    // counts as 1.118 m.
    if (d_stairInference.isActive(kb.getMesh(), d_occ)) {
      // use the inferred distance on stairs
      double alpha = d_stairInference.getSlope(kb.getMesh(), d_occ);
      Point3d from = d_occ.loc;
      Point3d to = next.loc.p;
      double toDist2d = Math.sqrt((to.x - from.x) * (to.x - from.x) + (to.y - from.y) * (to.y - from.y));
      dmove = Math.sqrt(toDist2d * toDist2d + (alpha * toDist2d) * (alpha * toDist2d));
    } else {
      dmove = d_occ.loc.distance(next.loc.p);
    }
    d_occ.totalDistanceMeters +=
        dmove;

    d_occ.loc = next.loc.p;
    d_occ.tri = next.loc.tri;
    d_occ.displayLoc = next.displayLoc;
    d_occ.vel = next.vel;
    d_occ.isCollidable = next.isCollidable;
    // Recorded after the new velocity is set, so the history reflects the committed motion.
    d_pathSpeedHistory.record(simTime, this, d_occ.vel);
    d_occ.orient = next.orient;
    d_occ.displayOrient = next.displayOrient;
    d_occ.priority = next.steer.priority;
    d_occ.squeezeFactor = (float) next.steer.squeezeFactor;
    d_occ.targetDoor = next.targetDoor;

    if (next.locModified) {
      this.modified(simTime);
    }
    d_lastSteer = next.steer;

    d_seekCurve = next.seek.curve;
    d_behaviorIsSeeking = next.seek.seeking;
    d_occHit = next.occHit;

    // The queue and previous node are cleared every step, so values set by exitQueue last only
    // until the next commit.
    Pair<DoorQueue, DoorDir> queueDoor = d_occ.doorQueue;
    d_occ.prevNode = null;
    d_occ.doorQueue = null;
    if (d_occ.bodyShape instanceof CylinderShape) {
      ((CylinderShape) d_occ.bodyShape).update(d_occ.loc, d_occ.orient);
    }
    d_occ.reEnteredDoorQueue = next.reenterDir != null;

    if (next.reenterDir != null) {
      assert queueDoor != null;
      queueDoor.v1.reEnter(kb, this, simTime, next.reenterDir);
    } else {
      // Doors the body has fully left are dropped first, so passThrough learns correctly whether
      // each crossing is a new door.
      for (int i = d_nonClearedDoors.size() - 1; i >= 0; i--) {
        if (OccAgent.isDoorCleared(d_nonClearedDoors.get(i), d_occ)) {
          d_nonClearedDoors.remove(i);
        }
      }
      // A door still under the body after passing is kept, so later passes through it are not
      // counted as new.
      for (Pair<ANode, DoorDir> x : next.crossedDoors) {
        ANode node = x.v1;
        boolean isOtherNewDoor = !d_nonClearedDoors.contains(node);
        node.doorQueue.passThrough(kb, simTime, this, x.v2, isOtherNewDoor);
        if (isOtherNewDoor && !isDoorCleared(node, d_occ)) {
          d_nonClearedDoors.add(node);
        }
      }
      // Entering a queue door enters the door node first, then the queue.
      if (next.queueDoor != null) {
        next.queueDoor.v1.enter(kb, this, next.queueDoor.v1.doorQueue, simTime);
        next.queueDoor.v1.doorQueue.enter(kb, this, simTime, next.queueDoor.v2);
      }
    }

    // count down the elevator wait time while waiting for an elevator
    if ((next.elevatorInfo != null
        || (next.targetDoor != null && next.targetDoor.v1.isElevatorDoor() &&
            getOcc().curNode.getElevatorLevel() == null && getAvoidOcc() != null))) {
      // The wait timer runs while near an elevator, or while heading for an elevator door outside
      // the car and blocked by another agent.
      d_occ.elevatorWaitTime.decreaseRemainingWaitTime(dt);
    }
    // Entering or leaving the lost state marks the agent modified.
    if (d_lostAiCore != next.lostAiCore) {
      d_lostAiCore = next.lostAiCore;
      this.modified(kb.getCurrentSimTime());
    }

    // elevator action
    if (next.elevatorInfo != null) {
      ElevatorLevel callLevel = next.elevatorInfo.callLevel;
      if (callLevel != null) {
        Direction dir =
            callLevel.getElevator().getDirection(callLevel.levelId, next.elevatorInfo.dest.levelId);
        assert dir != Direction.INDETERMINATE;
        // The call direction runs from the call level to the destination; a direction that is not
        // moving defaults to UP.
        if (!dir.moving) {
          dir = Direction.UP;
        }
        kb.getElevatorModel().call(simTime, callLevel, dir);
      } else {
        kb.getElevatorModel().requestDischarge(next.elevatorInfo.dest);
      }
    }

    // Cached terrain speed of the new triangle, or 0 without one.
    d_occ.terrainSpeed = d_occ.tri != null ? (float) d_occ.tri.getSpeedModifier().getTerrainSpeed() : 0;
    assert getNodesConsistent();

    d_pathFollowStatus = next.pfStatus;

    // Elevator restrictions of the new node are added to the occupant's dynamic restrictions,
    // created on first use.
    if (next.tempElevatorRestrictions != null) {
      if (getOcc().dynamicCompRestrictions == null) {
        getOcc().dynamicCompRestrictions = new OccProfileSim$DynamicCompRestrictions();
      }
      getOcc().dynamicCompRestrictions.addTempElevatorRestrictions(next.tempElevatorRestrictions);
    }

    getAssistedEvacClientModule().ifPresent((o) -> {
      o.update(kb, param, dt);
      // A finished assistance module is dropped and the occupant leaves its formation.
      if (o.willEnd()) {
        d_assistedEvacClientModule = null;
        getOcc().formationLeader = null;
      }
    });

    // The steer's post operation runs after all state is committed, and mobility is refreshed
    // last.
    next.steer.postOp.accept(kb, this);

    updateCanMove();
  }


  protected void updateCanMove() {

    // The assistance module decides mobility when present; otherwise only occupants not requiring
    // assistance can move.
    if (d_assistedEvacClientModule != null) {
      d_assistedEvacClientModule.updateCanMove();
    } else {
      setCanMove(!d_occ.requiresAssistance);
    }
  }


  private static boolean isDoorCleared(ANode door, Occupant occ) {
    // A door without edges is cleared at once.
    if (door.getDoorEdges().isEmpty()) {
      return true;
    }

    double radius = occ.bodyShape.getGeomRadius();
    double rr = radius * radius;
    for (WingedEdge edge : door.getDoorEdges()) {
      double dist2 =
          Inter2D.distSqToNearestPtOnLineSeg(edge.base.n1.p.x, edge.base.n1.p.y,
              edge.base.n2.p.x, edge.base.n2.p.y, occ.loc.x, occ.loc.y);
      // The body overlaps a door while its centre is nearer than its radius to any door edge in
      // XY: radius 0.25 at distance 0.2 is not cleared.
      if (theUtil.lt(dist2, rr, 1e-9)) {
        return false;
      }
    }

    return true;
  }


  public boolean isActive() {
    return !isDone() && !(getCurrentGoal() instanceof IIdleGoal);
  }


  public boolean isSeeking(KB kb) {
    return !this.isDone() && getAiCore(true).isSeeking(kb, this);
  }


  public void updateStats(KB kb, double dt) {
    final OccStats.PerAgentData stats = d_stats;

    // Active time accrues while not done and not idling.
    if (this.isActive()) {
      stats.tActive += dt;
    }

    boolean isSlow = false;
    if (isSeeking(kb)) {
      // Slowness counts only while seeking: average speed over the averaging window at or below
      // the threshold.
      isSlow = this.getAverageSpeedAlongPath(kb, kb.getParams().low_speed_averaging_time) <= kb.getParams().low_speed_threshold;
    }
    ANode current = this.getOcc().curNode;

    if (isSlow) {
      stats.tSlowTotal += dt;
      stats.tSlowMaxContinuousCurrent += dt;
      // The current slow streak grows each slow step, keeps its maximum, and resets on any fast
      // step.
      stats.tSlowMaxContinuous = Math.max(stats.tSlowMaxContinuous, stats.tSlowMaxContinuousCurrent);

      if (current != null) {
        // Slow time is also split by the terrain of the current node.
        if (current.getTerrain().isStair()) {
          stats.tStairsSlowTotal += dt;
        } else if (current.getTerrain().isRamp()) {
          stats.tRampsSlowTotal += dt;
        } else {
          stats.tOpenSlowTotal += dt;
        }
      }
    } else {
      stats.tSlowMaxContinuousCurrent = 0;
    }

    // Time is added per root attractor in use, per reserved target and per target in use.
    this.getAiCore().getAttractorInUse(kb, this).ifPresent((a) -> {
      stats.attractorTime.merge(a.rootAttractor, dt, Double::sum);
    });

    for (OccTarget occt : kb.getOccTargets().getReservations(this)) {
      stats.occTargetTimeReserved.merge(occt, dt, Double::sum);
    }

    this.getAiCore().getOccTargetInUse(kb, this).ifPresent((target) -> {
      stats.occTargetTimeActive.merge(target, dt, Double::sum);
    });
  }


  private ElevatorLevel getElevatorTargetLevel(Elevator elev,
      boolean fromCurNode, ElevatorLevel callLevel) {
    final IGoal curGoal = this.getCurrentGoal();
    // An elevator goal names the level directly.
    if (curGoal instanceof ElevatorGoal) {
      return ((ElevatorGoal) curGoal).getTargetLevel(elev);
    } else {
      // Inside the car the destination is the level connected to the target door, or null.
      if (fromCurNode) {
        Pair<ANode, DoorDir> targetDoor = this.getTargetDoor(true);
        if (targetDoor != null) {
          Optional<ElevatorLevel> rootNode = targetDoor.v1.getConnectedElevatorLevel();
          return rootNode.orElse(null);
        } else {
          return null;
        }
      } else {
        PathFollow pf = this.getPathFollow();
        if (pf == null) {
          return null;
        }
        IPath path = pf.getPath();
        if (path == null) {
          return null;
        }
        int n = path.getNumPoints(true);
        ElevatorLevel gotLevel = null;
        Function<IPathSeek, ElevatorLevel> seekLevel = (data) -> {
          TriPoint seek = data.getSeekPt();
          if (seek == null) {
            return null;
          }

          return seek.tri.node.getElevatorLevel();
        };

        // Scans the path in order. A door leaving this elevator returns its level; a door between
        // two non-elevator rooms, or a point in another elevator, gives null; leaving elevator
        // levels after entering them returns the door's connected level or the last seen level.
        for (int i = 0; i < n; i++) {
          IPathSeek seek = path.pointAt(i);
          Pair<ANode, DoorDir> targetDoor = seek.getTargetDoor();
          if (targetDoor != null) {
            ANode prev = DoorDir.getSource(targetDoor.v1, targetDoor.v2);
            ANode cur = DoorDir.getDest(targetDoor.v1, targetDoor.v2);
            if (prev.getElevatorLevel() != null
                && prev.getElevatorLevel().getElevator() == elev && cur != prev) {
              return prev.getElevatorLevel();
            }
            if (prev.getElevatorLevel() == null && cur.getElevatorLevel() == null && cur != prev) {
              return null;
            }
          }
          ElevatorLevel curLevel = seekLevel.apply(seek);
          if (curLevel != null && curLevel.getElevator() != elev) {
            return null;
          }
          if (gotLevel != null && curLevel == null) {
            TriPoint seekPt = seek.getSeekPt();
            if (seekPt != null) {
              WingedEdge e = seekPt.getEdge(1e-6);
              if (e != null && e.isDoor()) {
                Optional<ElevatorLevel> dest = e.getDoorNode().getConnectedElevatorLevel();
                if (dest.isPresent()) {
                  return dest.get();
                }
              }
            }
            return gotLevel;
          }

          if (curLevel != null) {
            gotLevel = curLevel;
          }
        }

        // A path that ends inside the elevator falls back to the call level.
        return callLevel;
      }
    }
  }


  public int getCorrespondingOccCount() {
    // A vehicle may stand for several occupants; a plain agent counts as one.
    if (d_vehicle != null) {
      return d_vehicle.getCorrespondingOccCount();
    } else {
      return 1;
    }
  }


  public int getFormationCorrespondingOccCount() {
    // Formation members report the leader's count.
    if (d_occ.formationLeader == null) {
      return getCorrespondingOccCount();
    }

    return d_occ.formationLeader.getFormationCorrespondingOccCount();
  }


  public int getFormationSize() {
    if (d_occ.formationLeader == null) {
      return 1;
    }

    return d_occ.formationLeader.getFormationSize();
  }


  public double getRemainingDistance() {
    return d_pathFollowStatus.remainingDist;
  }


  public PathFollow$Status getPathStatus() {
    return d_pathFollowStatus;
  }


  public Optional<AssistedEvacClientAgent> getAssistedEvacClientModule() {
    return Optional.ofNullable(d_assistedEvacClientModule);
  }


  public List<Point3d> getStaticAttachedAgentsPositions() {
    if (d_vehicle != null) {
      return d_vehicle.getStaticAttachedAgentsPositions();
    } else {
      return Collections.emptyList();
    }
  }


  public <T> void getFutureProfileValues(OccProfileSim$IOccProp<T> prop, Consumer<? super T> acceptor) {
    d_occ.behavior.getFutureProfileValues(new IdentityHashSet(), prop, acceptor);
  }


  public void initAssistedEvacClientModule(KB kb) {
    d_assistedEvacClientModule = new AssistedEvacClientAgent(d_occ, this, getStaticAttachedAgentsPositions(), kb);
  }


  public boolean isModifiedSince(double time, boolean orEqual) {
    // Never modified gives false; orEqual decides whether the exact time counts.
    return Double.isNaN(d_tLastModified) ? false : (orEqual ? time <= d_tLastModified : time < d_tLastModified);
  }


  public void markModified(double time) {
    d_tLastModified = time;
  }


  public boolean isPathingModifiedSince(KB kb, double time) {
    // Pathing counts as changed when the mesh changed after the time or the agent changed strictly
    // after it.
    return kb.getMesh().dtModified() > time || isModifiedSince(time, false);
  }
}
