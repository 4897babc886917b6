package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * The seek part of inverse steering: where the agent wants to go, which directions it tries and
 * what each direction costs with respect to that aim.
 */
public interface ISeekCalc extends Serializable
{
	/** Orientation the agent takes while idle, or null for none */
	Vector3d getIdleOrient(KB kb, OccAgent agent);

	/** Simulation time span the seek may keep running before it is re-evaluated */
	double getTimeLimit(KB kb, OccAgent agent);

	/** Called when the agent crosses the door of the given queue */
	void doorCrossed(double time, OccAgent agent, DoorQueue dq);

	/** The path being followed, or null if none */
	PathFollow getPathFollow(OccAgent agent);

	/** The curve the agent seeks along this step */
	SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

	/** Prepares the per-step state for the given seek path */
	void init(KB kb, OccInfo oi, IParametric3D seekPath);

	/** Weights of the steering behaviors; idle is true while the agent is not seeking */
	BehaviorWeights getWeights(KB kb, OccInfo oi, boolean idle);

	/** Seek direction and data derived from the seek curve */
	SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve curve);

	/** Separation the agent keeps from others */
	IdleSeparation getSeparation(KB kb, OccInfo oi);

	/** Field of view the agent senses others in, in radians */
	double getSensingFOV(KB kb, OccInfo oi);

	/** Candidate directions to evaluate */
	Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation separation, int numSides);

	/** True if moving in dir is allowed when the seek direction is typeDir */
	boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d typeDir, Vector3d dir);

	/** Seek costs of moving in dir (tdir is the direction as adjusted for walls) */
	double[] getCost(KB kb, OccInfo oi, Senses sen, SeekInfo seekInfo, Vector3d dir, Vector3d tdir);
}
