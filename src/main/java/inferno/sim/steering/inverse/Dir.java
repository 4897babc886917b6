/*
 * Holds one steering choice from the lowest-cost direction search: where to move and how fast,
 * plus the priority, squeeze factor, occupants to avoid, collision filter and facing that go with
 * it. The search fills it in, and the steering step reads it when it builds its Steer.
 */
package inferno.sim.steering.inverse;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/** Direction data for steering. Speed may be .0 */
class Dir
{
	public final Vector3d dir;
	public final double speed;
	public final double priority;
	public final OccAgent[] avoidOccs;
	public final boolean stuckOnWall;
	public final double squeezeFactor;
	public final InvSteerMeta meta;
	public final Predicate<OccAgent> collisionFilter;
	public Vector3d orient;
	
	public Dir(Vector3d dir, double speed, double priority, double squeezeFactor,
		OccAgent[] avoidOccs, boolean stuckOnWall,
		final Predicate<OccAgent> collisionFilter,
		InvSteerMeta meta, Vector3d orient)
	{
		this.dir = dir;
		this.speed = speed;
		this.priority = priority;
		this.avoidOccs = avoidOccs;
		this.stuckOnWall = stuckOnWall;
		this.squeezeFactor = squeezeFactor;
		this.collisionFilter = collisionFilter;
		this.meta = meta;
		this.orient = orient;
	}
	
	@Override
	public String toString()
	{
		// A null direction is printed as "stopped", so dir.toString() is only called when there is
		// a direction.
		return (dir != null) ? String.format("%s @ %g m/s", dir.toString(), speed) : "stopped";
	}
}
