/*
 * Wraps a wander seek and falls back to a path-planned Seek while the agent's current node lies
 * outside the allowed rooms. The switch happens only in generateSeekCurve. It creates the backup
 * Seek on leaving the rooms and discards it on return. Every other method forwards through
 * getSeek, so each call goes to whichever delegate the most recent generateSeekCurve selected.
 * That delegate can be the wander seek or the backup Seek.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Only involves cur node
 *
 */
public class WanderRoomSafe implements ISeekCalc, Serializable
{
	public WanderRoomSafe(ISeekCalc wander, Collection<ANode> rooms, IPathPlanner backup)
	{
		d_wanderSeek = wander;
		d_backupPathPlanner = backup;
		d_rooms = rooms;
	}
	public Vector3d getIdleOrient(KB kb, OccAgent agent)
	{
		return getSeek().getIdleOrient(kb, agent);
	}
	public double getTimeLimit(KB kb, OccAgent agent)
	{
		return getSeek().getTimeLimit(kb, agent);
	}
	
	private ISeekCalc getSeek()
	{
		// A non-null backup always wins over the wander seek.
		return d_backupSeek != null ? d_backupSeek : d_wanderSeek;
	}
	public void doorCrossed(double time, OccAgent agent, DoorQueue dq)
	{
		getSeek().doorCrossed(time, agent, dq);
	}
	public PathFollow getPathFollow(OccAgent me)
	{
		return getSeek().getPathFollow(me);
	}
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent)throws LostException
	{
		ANode node = agent.getOcc().curNode;
		boolean isInside = d_rooms.contains(node);
		// The backup is built only when none exists, so the same Seek instance keeps its state
		// across calls while the agent stays outside.
		if (!isInside && d_backupSeek == null)
		{
			d_backupSeek = new Seek(kb, agent, d_backupPathPlanner, Double.NaN, null);
		}
		else if (isInside && d_backupSeek != null)
		{
			// Clearing the backup on re-entry means a later exit builds a fresh Seek rather than
			// reusing the old one.
			d_backupSeek = null;
		}
		// The delegate is chosen above first, so this curve comes from the seek that matches the
		// agent's current node.
		return getSeek().generateSeekCurve(kb, agent);
	}
	public void init(KB kb, OccInfo oi, IParametric3D p)
	{
		getSeek().init(kb, oi, p);
	}
	public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean idle)
	{
		return getSeek().getWeights(kb, oi, idle);
	}
	public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve curve)
	{
		return getSeek().getSeekInfo(kb, oi, curve);
	}
	public IdleSeparation getSeparation(KB kb, OccInfo oi)
	{
		return getSeek().getSeparation(kb, oi);
	}
	public double getSensingFOV(KB kb, OccInfo oi)
	{
		return getSeek().getSensingFOV(kb, oi);
	}
	public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation separation, int numSides)
	{
		return getSeek().getSeekDirs(kb, oi, seekInfo, separation, numSides);
	}
	public boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d typeDir, Vector3d dir)
	{
		return getSeek().isDirectionAllowed(kb, agent, typeDir, dir);
	}
	public double[] getCost(KB kb, OccInfo oi, Senses sen, SeekInfo seekInfo, Vector3d dir, Vector3d tdir)
	{
		return getSeek().getCost(kb, oi, sen, seekInfo, dir, tdir);
	}
	
	/**
	 * Null while the agent is inside one of the rooms; generateSeekCurve is the only method that
	 * sets or clears it.
	 */
	private ISeekCalc d_backupSeek;
	private final ISeekCalc d_wanderSeek;
	private final IPathPlanner d_backupPathPlanner;
	private final Collection<ANode> d_rooms;
	static final long serialVersionUID = 1;
}
