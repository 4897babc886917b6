/*
 * Holds one simulated occupant's identity, steering parameters and changing simulation state, with
 * defaults set in the constructor and overwritten by callers afterwards. The look-at source and
 * supplier are transient, so writeSelfRefData and readSelfRefData must be called as a pair, in the
 * same order, alongside default serialization. Attractor susceptibility applies only when the
 * occupant has no group, and a per-call override takes precedence over the stored idle or seek
 * values. The door filter uses the group's component restrictions in place of the occupant's own
 * when a group is set, then ANDs in any dynamic restrictions. Finishing goes through finish, which
 * records a time, or finishNoExit, which leaves the time NaN.
 */
package inferno.data2;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;

import inferno.data2.ai.IGoal;
import inferno.data2.ai.ITargetPtSupplier;
import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.BehaviorSim$BehaviorInProgress;
import inferno.sim.DoorQueue;
import inferno.sim.IFormationLeaderAgent;
import inferno.sim.KnownFuncs;
import inferno.sim.OccGroup;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$CompRestrictions;
import inferno.sim.OccProfileSim$DynamicCompRestrictions;
import inferno.sim.OccProfileSim$ElevatorWaitTime;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;

/**
 * A simulated occupant and its per-agent simulation state.
 */
public class Occupant implements IIdentifiable, Serializable
{
    static final long serialVersionUID = 1L;
    public static final Color3b DEF_COLOR = new Color3b((byte) 204, (byte) 204, (byte) 255);
    /**
     * Transient and null by default, so it is never serialized and must be checked for null before
     * use.
     */
    public transient Map<String, Serializable> dbgProps = null;
    //core identifiers
    public int id;
    /**
     * getSeed returns this for every property except the initial-orientation property.
     */
    public long rseed; //random seed
    public long orientSeed;
    public String name;
    public String avatar;

    //steering parameters

    public float boundaryLayer;
    
    /**
     * The occupant's mass.
     */
    @Occupant$Steering
    public float mass;
    public float accelFactor;
    public float decelFactor;
    public float radialAccelFactor;

    /**
     * Display color.
     */
    public Color3b visColor;

    //dynamic simulation variables

    /**
     * The triangle and initial location the occupant started at
     */
    public final TriPoint initLoc;
    /**
     * Current triangle and location.
     */
    public Tri tri;
    public Point3d loc;

    /**
     * The location at which the occupant is drawn.
     */
    public TriPoint displayLoc;
    /**
     * Optional transform applied to the display location.
     */
    public Matrix4d xform;
    public Set<String> animTagsIdling;
    public Set<String> animTagsMoving;
    public float terrainSpeed;
    public BehaviorSim behavior;
    /**
     * Pushes add to the head, so the head is the behavior currently in progress.
     */
    public Deque<BehaviorSim$BehaviorInProgress> behaviorStack;
    public transient ITpSource lookAtSource;        //transient; written separately by writeSelfRefData
    /**
     * Also transient; written second by writeSelfRefData, after lookAtSource.
     */
    public transient ITargetPtSupplier lookAtSupplier;
    public Vector3d vel;  //velocity

    /**
     * In which direction are we facing.
     */
    public Vector3d orient;
    public Vector3d displayOrient;

    public ANode curNode; //node we are currently in
    public Pair<DoorQueue,DoorDir> doorQueue; //door queue we're waiting in

    public ANode prevNode;
    /**
     * Did I just get here by another queue?
     */
    public boolean reEnteredDoorQueue = false;

    /**
     * Am I waiting for something?
     */
    public boolean waiting;

    /**
     * Whether the occupant has finished.
     */
    private boolean d_finished;
    /**
     * Defaults to true in the constructor.
     */
    public boolean removeWhenFinished;

    /**
     * Scale on the body shape used for collision checks.
     */
    @Occupant$Steering
    public float squeezeFactor;

    @Occupant$Steering
    public float minSqueezeFactor;

    /**
     * Additional scale on the collision factor.
     */
    public float nodeSqueezeFactor;

    @Occupant$Steering
    public float reacTime;

    @Occupant$Steering
    public float collisionResponseTime;

    /**
     * Desired standoff distance
     */
    @Occupant$Steering
    public float comfortDist;
    /**
     * Filter for social distancing
     */
    @Occupant$Steering
    public Predicate<Occupant> socialDistFilter;
    @Occupant$Steering
    public float socialDist;

    public double priority;

    @Occupant$Steering
    public float persistTime;
    @Occupant$Steering
    public float slowFactor;

    public boolean reqAssistedBy;

    /**
     * Whether the agent obeys one-way door settings.
     */
    public boolean obeyOnewayDoors;

    /**
     * Escalator preference.
     */
    public EscalatorPreference movingTerrainPref;

    //sim params

    public double localQueueTimeFactor;

    public double localTravelTimeFactor;

    public double tailTimeFactor;

    public double currDoorFactor;

    public double distTravelledFactor;

    /**
     * Defaults to 0 in the constructor.
     */
    public int outputTimeHistory;

    /**
     * The time when we finished. This is NaN until we have
     * finished.
     */
    public double tFinished;

    /**
     * Start time.
     */
    public double tStarted;

    public double totalDistanceMeters;
    public Pair<ANode,DoorDir> targetDoor; //door being targeted

    public IAgentBodyShape bodyShape;
    public float maxVel;
    public IFunction1d fundamental;
    public SlopeSpeed stairSpeed;
    public SlopeSpeed rampSpeed;
    public boolean isPassive = false;
    public boolean isCollidable = true;

    public IFormationLeaderAgent formationLeader = null;

    /**
     * The profile this occupant was created from.
     */
    public OccProfileSim parentProfile;

    public boolean canMove = true;              //Are we mobile?
    public boolean requiresAssistance = false;  //Do we require assistance?
    public boolean isGroupLeader = false;       //Is this agent the leader of a group?
    public OccGroup occupantGroup; //group we belong to, if any

    public OccProfileSim$CompRestrictions compRestrictions;
    public OccProfileSim$DynamicCompRestrictions dynamicCompRestrictions;

    public OccProfileSim$ElevatorWaitTime elevatorWaitTime;

    public QPath qpath = null;

    /**
     * Attractor susceptibility for agents (only if occupant group is null)
     */
    public float attractorSuscSeek = 0.0f;
    public float attractorSuscIdle = 0.0f;
    /**
     * getAttractorSusceptibility returns 0 for any attractor whose rootAttractor this predicate
     * rejects.
     */
    public Predicate<AttractorSim> allowedAttractors = Predicates.alwaysFalse();

    public OccTarget mostRecentOccTarget;
    /**
     * Speed-in-smoke settings.
     */
    public SpeedInSmokeSim smokeSpeed;

    /**
     * Seeds, profile, behavior, start triangle, start location and start time come from the
     * caller; every other field gets a fixed default and may be changed after construction.
     */
    public Occupant(int id, String name, long rseed, long orientSeed, OccProfileSim parentProfile, BehaviorSim behavior,
            Tri tri, Point3d startLoc, double tStarted)
    {
        this.id                = id;
        this.name              = name;
        this.avatar            = "";
        this.curNode           = null;
        this.prevNode          = null;
        this.behavior          = behavior;
        this.behaviorStack     = new ArrayDeque<>();
        // Seeds the stack so that its head is the starting behavior.
        this.behaviorStack.push(new BehaviorSim$BehaviorInProgress(behavior));
        this.parentProfile     = parentProfile;
        this.tri               = tri;
        // Copies startLoc, so in-place moves of loc leave the caller's point unchanged.
        this.loc               = new Point3d(startLoc);
        this.displayLoc        = new TriPoint(tri, new Point3d(startLoc));
        this.animTagsIdling    = CommonAnimTags.DEFAULT_UPRIGHT.tags;
        this.animTagsMoving    = CommonAnimTags.DEFAULT_UPRIGHT.tags;
        this.terrainSpeed      = 0;
        this.xform             = null;
        this.initLoc           = new TriPoint(this.tri, this.loc);
        this.minSqueezeFactor  = 0.6f;
        this.squeezeFactor     = 1.0f;
        this.nodeSqueezeFactor = 1.0f;
        this.mass              = 67.5f;
        this.maxVel            = 1.24f;
        this.stairSpeed        = KnownFuncs.SFPE_STAIR_SPEED;
        this.rampSpeed         = KnownFuncs.SFPE_RAMP_SPEED;
        // 10/11 is about 0.909.
        this.accelFactor       = 10.0f / 11.0f;
        this.decelFactor       = 2.0f;
        this.radialAccelFactor = 1.5f;
        this.orient            = new Vector3d(0, 1, 0);
        // Both fields refer to the same Vector3d, so in-place edits to orient also show in
        // displayOrient until one of them is reassigned.
        this.displayOrient     = this.orient;
        this.vel               = new Vector3d();
        // Both 9-inch values convert to 0.2286 m.
        this.bodyShape = new CylinderShape(startLoc, Util.inchesToMeters(9), Util.inchesToMeters(9), 1.8288, this.orient, id);
        this.boundaryLayer     = 0.15f;
        this.visColor          = DEF_COLOR;
        this.fundamental       = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;

        //State
        this.waiting = false;

        //Steering
        this.reacTime              = 0.0f;
        this.priority              = OccPriority.init(0, 0.0d);
        this.persistTime           = 1.0f;
        this.collisionResponseTime = 1.5f;
        // One foot converts to 0.3048 m.
        this.comfortDist           = (float)Util.feetToMeters(1.0);
        this.socialDistFilter      = Predicates.alwaysFalse();
        // NaN until a caller sets an actual distance.
        this.socialDist            = Float.NaN;
        this.slowFactor            = 0.1f;
        this.reqAssistedBy         = false;
        this.obeyOnewayDoors       = true;
        this.movingTerrainPref     = EscalatorPreference.STAND_ANYWHERE;
        this.targetDoor            = null;

        //Output
        this.smokeSpeed          = new SpeedInSmokeSim(SpeedInSmoke.Data.DEFAULT);
        this.outputTimeHistory   = 0;

        //Sim Results
        this.localQueueTimeFactor = 1.0d;
        this.localTravelTimeFactor = 1.0d;
        this.tailTimeFactor = 1.0d;

        this.currDoorFactor = 0.65d;

        // ln(2) / 35 is about 0.0198.
        this.distTravelledFactor       = Math.log(2.0) / 35.0;
        // finish sets this; finishNoExit asserts it is still NaN.
        this.tFinished                 = Double.NaN;
        this.tStarted = tStarted;
        this.totalDistanceMeters = 0.0d;
        this.removeWhenFinished = true;

        this.elevatorWaitTime = new OccProfileSim$ElevatorWaitTime(0.0d);

        //Store off the random-seed details and current finish-state
        this.rseed       = rseed;
        this.orientSeed  = orientSeed;
        this.d_finished = false;
    }

    /**
     * Writes the two transient references in a fixed order, lookAtSource then lookAtSupplier;
     * readSelfRefData must read them back in that same order, or its casts fail.
     */
    public void writeSelfRefData(ObjectOutputStream str) throws IOException
    {
        str.writeObject(lookAtSource);
        str.writeObject(lookAtSupplier);
    }

    public void readSelfRefData(ObjectInputStream str) throws IOException, ClassNotFoundException
    {
        lookAtSource   = (ITpSource)str.readObject();
        lookAtSupplier = (ITargetPtSupplier)str.readObject();
    }

    @Override
    public int getId()
    {
        return id;
    }

    /**
     * The idle argument is not read; the result depends only on there being no group and on
     * allowedAttractors not being the always-false predicate.
     */
    public boolean mightBeSusceptibleToAttractors(boolean idle)
    {
        return occupantGroup == null && !Predicates.alwaysFalse(allowedAttractors);
    }

    /**
     * Example: with no group, the predicate accepting sim.rootAttractor and overrideValue NaN,
     * idle=true returns attractorSuscIdle; overrideValue 0.5 returns 0.5 whatever idle is. Returns
     * 0 whenever a group is set.
     */
    public double getAttractorSusceptibility(boolean idle, AttractorSim sim,
            double overrideValue)
    {
        return occupantGroup == null && allowedAttractors.test(sim.rootAttractor) ?
                getNonGroupAttractorSusceptibility(idle, overrideValue) : 0.0d;
    }

    private double getNonGroupAttractorSusceptibility(boolean idle, double overrideValue)
    {
        // NaN means no override was given.
        if (!Double.isNaN(overrideValue))
        {
            return overrideValue;
        }
        return idle ? attractorSuscIdle : attractorSuscSeek;
    }

    @Override
    public String toString()
    {
        return "[Occupant" + (this.waiting ? ":waiting" : "") + "]" + " " + this.name + " " + this.loc;
    }

    public AABox getBoundingBox(boolean adjust)
    {
        return getBoundingBox(this.loc, adjust);
    }

    /**
     * With adjust true, the shape is resized at pt by the collision factor; otherwise it is only
     * moved to pt.
     */
    public AABox getBoundingBox(Point3d pt, boolean adjust)
    {
        IAgentBodyShape bodyShape = this.bodyShape;
        IAgentBodyShape shape = adjust ? bodyShape.adjust(pt, this.getCollisionFactor()) : bodyShape.moveTo(pt);
        return shape.getAABox3D();
    }

    /**
     * Example: squeezeFactor 0.8 with nodeSqueezeFactor 0.75 gives 0.6.
     */
    public double getCollisionFactor()
    {
        return this.squeezeFactor * this.nodeSqueezeFactor;
    }

    /**
     * Uses the given base in place of the current squeezeFactor, still scaled by
     * nodeSqueezeFactor.
     */
    public double getCollisionFactor(double baseSqueezeFactor) {
        return baseSqueezeFactor * this.nodeSqueezeFactor;
    }

    /**
     * Expects the occupant to have already left its node; the assert is checked only when
     * assertions are enabled.
     */
    public void finish(double time)
    {
        assert this.curNode == null;
        this.d_finished = true;
        this.tFinished = time;
    }

    /**
     * Marks the occupant finished without recording a finish time.
     */
    public void finishNoExit()
    {
        this.d_finished = true;
        assert Double.isNaN(this.tFinished);
    }

    /**
     * True after either finish or finishNoExit.
     */
    public boolean isDone() { return this.d_finished; }

    /**
     * Without a transform, the stored displayLoc point itself is returned, so modifying the result
     * moves the display location.
     */
    public Point3d getDisplayLoc()
    {
        return xform != null ? Util3D.xform(xform, displayLoc.p) : displayLoc.p;
    }

    /**
     * Compares by reference, so only the exact PROP_INIT_ORIENT instance selects orientSeed.
     */
    public long getSeed(IPropertySet.Prop<?> prop) {
        return prop == OccProfileSim.PROP_INIT_ORIENT ? this.orientSeed : this.rseed;
    }

    /**
     * Starts by accepting every edge. Example: a grouped occupant with dynamic restrictions gets
     * the group's filter AND the dynamic filter, and its own compRestrictions are ignored.
     */
    public Predicate<WingedEdge> getRestrictedDoorsFilter(IGoal keyholeGoal)
    {
        Predicate<WingedEdge> filter = Filters.acceptAll();
        OccProfileSim$CompRestrictions usedCompRestrictions =
                occupantGroup != null ? occupantGroup.componentRestrictions : compRestrictions;

        if (usedCompRestrictions != null)
        {
            filter = usedCompRestrictions.getRestrictedDoorsFilter(keyholeGoal);
        }

        if (dynamicCompRestrictions != null)
        {
            filter = Predicates.and(filter, dynamicCompRestrictions.getRestrictedDoorsFilter());
        }

        return filter;
    }
}
