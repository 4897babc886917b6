package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

public class Wander implements ISeekCalc, Serializable
{
	public void doorCrossed(double t, OccAgent agent, DoorQueue dq)
	{}
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent)throws LostException
	{
		// Seek segment runs one facing vector ahead of the agent and accepts every edge, doors
		// included.
		return Util.generateSeekCurve(kb, agent, new LineSeg3D(agent.getPos(), 
												Util3D.add(agent.getPos(), agent.getDirFacing())), 
											false, EdgeFilters.acceptAll());
	}
	public PathFollow getPathFollow(OccAgent me)
	{
		return null;
	}
	public Vector3d getIdleOrient(KB kb, OccAgent agent)
	{
		return null;
	}
	public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean idle)
	{
		return new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, idle);
	}
	public void init(KB kb, OccInfo oi, IParametric3D p)
	{
	}
	public IdleSeparation getSeparation(KB kb, OccInfo oi)
	{
		return new IdleSeparation(kb, oi, true);
	}
	public double getSensingFOV(KB kb, OccInfo oi)
	{
		// Senses a full circle, so neighbours behind the agent count too.
		return 2 * Math.PI;
	}
	public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve curve)
	{
		return new SeekInfo(curve, null, false);
	}
	public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation separation, int numSides)
	{
		// Angles are offsets in radians from the facing direction, listed in preference order,
		// each turn tried to both sides before a wider one.
		double[] degs = new double[]{Double.NaN, 0,				//prefer continuing to wander and then 
														Math.toRadians(-45), Math.toRadians(45),
														Math.toRadians(-90), Math.toRadians(90),
														Math.toRadians(-135), Math.toRadians(135),
														Math.toRadians(180)};	//finally accept going backwards
		return InvSteerUtil.generateSampleDirs(kb, oi.oa, oi.oa.getDirFacing(), degs);
	}
	public double getTimeLimit(KB kb, OccAgent agent)
	{
		return 0;
	}
	/***
	 * Compute the cost of taking steer or seek option as opposed to aim option
	 * If there are multiple choices of the same type, this is how you pick. You do
	 * not need to discard the ones with overcosts.
	 * @param kb
	 * @param oi
	 * @param sen
	 * @param seekInfo
	 * @param dir
	 * @param tdir
	 * @return	0, maxVel
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses sen, SeekInfo seekInfo, Vector3d dir, Vector3d tdir)
	{
		// Cost is always 0, so no sampled direction is penalised; the second entry caps speed at
		// maxVel.
		return new double[]{0, oi.cache.maxVel};
	}
	public boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d typeDir, Vector3d dir)
	{
		// strafe is always allowed while wandering
		return true;
	}
	static final long serialVersionUID = 1;
}
