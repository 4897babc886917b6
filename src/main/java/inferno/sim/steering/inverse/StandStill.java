/*
 * Keeps the agent in place while letting it turn toward a look-at target. The seek curve is built
 * from a zero-length segment at the agent's own position. Each steer carries a zero velocity
 * vector. The done and door-crossed callbacks do nothing, and the time limit is zero.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

public class StandStill implements ISteeringBehavior, Serializable
{
	public StandStill() {}

	public void done(KB kb, OccAgent me, boolean normal)
	{}
	public void doorCrossed(double t, OccAgent agent, DoorQueue dq)
	{}
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent)throws LostException
	{
		// Start and end are both the current position, so the segment gives no heading, and
		// rejecting all doors keeps the curve inside the current node.
		return Util.generateSeekCurve(kb, agent, new LineSeg3D(agent.getPos(), agent.getPos()), false, EdgeFilters.rejectAllDoors());
	}
	public PathFollow getPathFollow(OccAgent me)
	{
		return null;
	}
	public double getTimeLimit(KB kb, OccAgent agent)
	{
		return 0;
	}
	public Steer steer(KB kb, OccAgent agent, SeekCurve curve)
	{
                // A null result means no orientation was produced; the supplier passed here also
                // yields null.
                Vector3d tq = LookAtUtil.orientToTargetIfVisible(kb, agent.getOcc().lookAtSource, agent, () -> null);

		if (tq != null) {
			return new Steer("meta", curve, new Vector3d(), tq, 0, 0, Filters.acceptAll(), false, true, new OccAgent[0]);
		}			
		else {
			// Same zero velocity as the branch above; only the orientation argument differs, with
			// 0 standing in when there is no target vector.
			return new Steer("meta", curve, new Vector3d(), 0, 0, 0, Filters.acceptAll(), false, true, new OccAgent[0]);
		}
	}
	private static final long serialVersionUID = 1L;
}
