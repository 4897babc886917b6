/*
 * Extends a steering direction with the seek curve it was chosen against, so the steering step can
 * build its Steer from both.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

class BestDir extends Dir
{
	public final SeekCurve seek;
	public BestDir(SeekCurve seek, Vector3d dir, double speed, double priority, double squeezeFactor,
		OccAgent[] avoidOccs, boolean stuckOnWall,
		final Predicate<OccAgent> collisionFilter, InvSteerMeta meta, Vector3d orient)
	{
		super(dir, speed, priority, squeezeFactor, avoidOccs, stuckOnWall, collisionFilter, meta, orient);
		this.seek = seek;
	}
}
