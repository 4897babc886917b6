package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * Immutable struct representing steering information appropriate for OccAgent.
 *
 */
public class Steer implements Serializable {
    static final long serialVersionUID = 1;

    /**
     * Default post-op which does nothing after a Steer has been applied.
     */
    static public final Steer$IPostOp NOOP = new Steer$NoOp();

    /** Curve to seek. */
    public final SeekCurve seekCurve;

    /** Steering velocity to be applied. */
    public final Vector3d vel;

    /**
     * In place of velocity, we can set the goal orientation.
     * If non-null, this overrides velocity (which is probably null).
     */
    public final Vector3d goalOrient;

    /**
     * How quickly to turn to the goal orientation.
     * Only used if {@code goalOrient} is non-null.
     */
    public final double turnVel;

    /** Priority - higher is better. */
    public final double priority;

    /**
     * A factor of how closely occupants may get to goalpoint.
     */
    public final double squeezeFactor;
    
    /**
     * The varargs array is stored by reference and is not copied.
     */
    public final OccAgent[] avoidOccs; // may be null
    
    public final Predicate<OccAgent> collisionFilter;
    public final boolean collidable;

    /**
     * Whether this agent wants to use tight collision geometry.
     */
    public final boolean tightGeometry;
    
    /**
     * Called immediately after steering is applied to agent/occ position.
     */
    public final Steer$IPostOp postOp;
    
    /**
     * When resolving steering, can be used to keep track of which top level steering instructions
     * resolved into the final outcome, and any other details about who contributed the outcome.
     */
    public final Object meta;

    /**
     * Generates a new seek with a goal orientation.
     *
     * @param goalOrient any length for which angle to goal is desred
     */
    public Steer(
        Object meta,
        SeekCurve seekCurve,
        Vector3d vel,
        Vector3d goalOrient,
        double priority,
        double squeezeFactor,
        Predicate<OccAgent> collisionFilter,
        boolean tightGeometry,
        boolean collidable,
        OccAgent... avoidOccs
    ) {
        // goalOrient steers are stored with turnVel NaN.
        this(meta, seekCurve, vel, goalOrient, Double.NaN, priority, squeezeFactor, collisionFilter, tightGeometry, collidable, NOOP, avoidOccs);
    }

    /**
     * Generates a steer with a desired turn velocity.
     *
     * @param seekCurve the curve to be followed.
     * @param vel velocity indicating magnitude of desired speed and angle
     *        of desired movement.
     * @param turnVel the angle per time unit, ie, angular velocity which indicates how
     *        fast we would like the character to turn, clockwise or counter-clockwise with
     *        respect to the +Z axis.
     * @param priority how forcefully the occ wants to steer
     * @param squeezeFactor how close occupant will get to wall corners
     * @param collisionFilter A filter for occupants to be considered for occ collisions
     * @param collidable whether this agent takes part in collisions
     * @param avoidOccs occs this seek wants to avoid
     */
    public Steer(
        Object meta,
        SeekCurve seekCurve,
        Vector3d vel,
        double turnVel,
        double priority,
        double squeezeFactor,
        Predicate<OccAgent> collisionFilter,
        boolean tightGeometry,
        boolean collidable,
        OccAgent... avoidOccs
    ) {
        // turnVel steers are stored with goalOrient null.
        this(meta, seekCurve, vel, null, turnVel, priority, squeezeFactor, collisionFilter, tightGeometry, collidable, NOOP, avoidOccs);
    }


    private Steer(
        Object meta,
        SeekCurve seekCurve,
        Vector3d vel,
        Vector3d goalOrient,
        double turnVel,
        double priority,
        double squeezeFactor,
        Predicate<OccAgent> collisionFilter,
        boolean tightGeometry,
        boolean collidable,
        Steer$IPostOp postOp,
        OccAgent... avoidOccs
    ) {
        
        this.seekCurve = seekCurve;
        this.vel = vel;
        this.goalOrient = goalOrient;
        this.turnVel = turnVel;
        this.priority = priority;
        this.squeezeFactor = squeezeFactor;
        this.avoidOccs = avoidOccs;
        this.collisionFilter = collisionFilter;
        this.postOp = postOp;
        this.meta = meta;
        this.collidable = collidable;
        this.tightGeometry = tightGeometry;
    }

    /**
     * Uses attributes of current steer, but applies new post-Op.
     * Op is applied on top of original post op to allow phases to occur in chronological order.
     */
    public Steer applyPostOp(Steer$IPostOp op) {
        // The new op is chained after the existing post-op, so earlier phases run first.
        return new Steer(
            meta,
            seekCurve,
            vel,
            goalOrient,
            turnVel,
            priority,
            squeezeFactor,
            collisionFilter,
            tightGeometry,
            collidable,
            postOp.andThen(op),
            avoidOccs);
    }

    /**
     * Uses attributes of current steer, but applies new occs to avoid.
     */
    public Steer applyAvoidOccs(OccAgent... avoidOccs) {
        // Built through the full constructor, so the copy keeps this steer's turnVel and
        // post-op.
        return new Steer(
            meta,
            seekCurve,
            vel,
            goalOrient,
            turnVel,
            priority,
            squeezeFactor,
            collisionFilter,
            tightGeometry,
            collidable,
            postOp,
            avoidOccs);
    }

    /**
     * Uses attributes of current steer, but applies new seek curve.
     */
    public Steer applySeek(SeekCurve curve) {
        // Built through the full constructor, so the copy keeps this steer's turnVel and
        // post-op.
        return new Steer(
            meta,
            curve,
            vel,
            goalOrient,
            turnVel,
            priority,
            squeezeFactor,
            collisionFilter,
            tightGeometry,
            collidable,
            postOp,
            avoidOccs);
    }
}
