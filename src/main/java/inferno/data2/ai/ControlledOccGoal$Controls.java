package inferno.data2.ai;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

/**
 * 
 * 
 * Special steering behavior that is created by an occupant whenever they have
 * a controlled-goal, i.e., when {@link ControlledOccGoal#INSTANCE} is the
 * active goal.
 * 
 *
 */
public class ControlledOccGoal$Controls implements ISteeringBehavior, Serializable{
    /**
     * Steering driven from outside through set rather than by its own path. It never ends by
     * itself.
     */
    private static final long serialVersionUID = 3317538669897715875L;
    /**
     * Current steer; starts at rest and is replaced by the synchronized
     * {@link #steer(KB, OccAgent, SeekCurve)} and
     * {@link #set(KB, OccAgent, Vector3d, double)} calls.
     */
    private Steer d_steer;

    public ControlledOccGoal$Controls(OccAgent owner) {
	// Starts at rest: no seek curve, zero velocity and the current facing. It uses priority
	// init(1, 0), accepts all collisions and has no neighbor agents.
	d_steer = new Steer(null, null, new Vector3d(), owner.getDirFacing(), 
		OccPriority.init(1, 0d), 1d, Filters.acceptAll(), false, true,
		new OccAgent[0]);
    }
    
    @Override
    public void done(KB kb, OccAgent actor, boolean reached) {
    }

    @Override
    public double getTimeLimit(KB kb, OccAgent actor) {
	// An infinite limit, so this behavior never times out.
	return Double.POSITIVE_INFINITY;
    }

    @Override
    public void doorCrossed(double time, OccAgent actor, DoorQueue queue) {
    }

    @Override
    public PathFollow getPathFollow(OccAgent actor) {
	return null;
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent actor) {
	// Builds a curve along a segment from the agent's position toward its orientation. All exit
	// edges are rejected.
	return Util.generateSeekCurve(kb, actor, 
		new LineSeg3D(actor.getPos(), Util3D.add(actor.getPos(), actor.getOcc().orient)),
		true,
		EdgeFilters.rejectAllExits());
    }

    /**
     * This is synchronized together with set, so a new command and a steer step never interleave
     * on d_steer.
     */
    @Override
    public synchronized Steer steer(KB kb, OccAgent actor, SeekCurve curve) {
	d_steer = d_steer.applySeek(curve);
	return d_steer;
    }
    
    /**
     * Sets the new velocity seek this occupant should be steering towards.
     */
    public synchronized void set(KB kb, OccAgent occ, Vector3d newDirection, double speed) {
	SeekCurve seek = d_steer.seekCurve;
	// The initial steer has no seek curve, so the first set call builds one. Later calls reuse the
	// existing curve.
	if(seek == null) {
	    seek = generateSeekCurve(kb, occ);
	}
	// Keeps the previous priority and collision filter and replaces only direction and speed.
	d_steer = new Steer(
		null, 
		seek, 
		newDirection, 
		speed, 
		d_steer.priority, 
		1d, 
		d_steer.collisionFilter, 
		false, 
		true,
		new OccAgent[0]);
    }

}
