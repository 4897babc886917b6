package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * An additional cost term of inverse steering, evaluated for each candidate direction beside the
 * built-in behaviors.
 */
public interface ICostCalc extends Serializable
{
	/** Radius within which this cost needs to sense other occupants */
	double getOccSensingRadius(KB kb, OccAgent agent);

	/** Prepares the per-step state before directions are evaluated */
	void init(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses);

	/** Costs of moving in dir; null or an aborting cost rules the direction out */
	double[] getCost(KB kb, OccAgent agent, Senses senses, SeekInfo seekInfo, Vector3d dir);
}
