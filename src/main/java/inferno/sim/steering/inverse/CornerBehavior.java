/*
 * Scores a candidate direction near corners against the flow of nearby agents ahead and, when an
 * agent would be hit, by the agent-avoidance cost. The flow direction is fixed once at
 * construction from agents found with FILTERID. getCost penalises a free direction only when it
 * strays too far from both the average velocity direction and that flow.
 */
package inferno.sim.steering.inverse;

import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class CornerBehavior
{
	public static final int FILTERID = -1348979970;

	private static final double PREDICT_DISTANCE = 1.5;
	private static final double SIZE_MULTIPLIER = 1.5;
	
	private static final double WIDE_ANGLE_LIMIT = Math.PI / 3.0;
	private static final double OVERSHOOT_ANGLE_LIMIT = Math.PI / 2.0;
	
	private KB kb;
	private Senses senses;
	private Vector3d flowDirection;
	
	public CornerBehavior(KB kb, OccInfo info, SeekInfo seekInfo, Senses senses)
	{
		this.kb = kb;
		this.senses = senses;

		findFlowDirection( info );
	}

	private void findFlowDirection(OccInfo info)
	{
		Collection<OccAgent> nearOcc = senses.getNearOccs(FILTERID, info);
		
		// Sum the facing directions of all agents in front of us.
		final Vector3d avgDir = new Vector3d();
		// Only agents ahead count, meaning a non-negative 2D dot of our facing with the offset to
		// them; the facing vectors are summed unnormalised and the sum stays zero when none are
		// ahead.
		nearOcc.forEach((a) -> {
			Vector3d dirAgentTo = new Vector3d();
			dirAgentTo.sub(a.getPos(), info.oa.getPos());

			if (theUtil.ge0(Util.dot2d(info.oa.getDirFacing(), dirAgentTo), 1e-6))
			{
				avgDir.add(a.getDirFacing());
			}
		});
		flowDirection = avgDir;
	}
	
	public double [] getCost(Vector3d dir, OccInfo info, SeekInfo seekInfo, boolean ignoreSeek, double avgVel, Vector3d avgVelDir)
	{
		// A direction that makes no progress while seeking gets full cost, with zero velocity when
		// dir is null.
		if (seekInfo.seeking && seekInfo.isNoProgressDir(dir))
			return new double[] { 1.0, dir == null ? 0.0 : info.cache.maxVel };
		
		List<Pair<OccAgent, Double>> avoidHits = new ArrayList<>(2);

		// Collects predicted hits within 1.5 times the body's enclosing radius, looking 1.5 ahead.
		senses.senseNearestOccHits(kb, FILTERID,
			info, dir, avoidHits, null,
			SIZE_MULTIPLIER * info.shapeAgents.getEnclosingRadius(), PREDICT_DISTANCE);

		double goalDeltaAngle = Inter.angleAbs(avgVelDir, dir);
		double flowDeltaAngle = Inter.angleAbs(flowDirection, dir);
		
		filterNaN(avoidHits);
		if (avoidHits.isEmpty())
		{
			// With no hits, a direction is penalised only if it is more than 60 degrees from the
			// average velocity direction and more than 90 degrees from the flow.
			if (theUtil.gt(goalDeltaAngle, WIDE_ANGLE_LIMIT, 1e-6) &&
				theUtil.gt(flowDeltaAngle, OVERSHOOT_ANGLE_LIMIT, 1e-6))
			{
				return new double[] { 1.0, info.cache.maxVel };
			}

			return new double[] { 0.0, info.cache.maxVel };
		}

		// Only the first remaining hit is scored.
		Pair<OccAgent, Double> spearmanHit = avoidHits.get(0);
		
		double hitDist = AvoidOccs.getHitDist(kb, info, dir, spearmanHit.v1, spearmanHit.v2);
		
		double maxVel = OccAgent.getMaxVel(kb, info.oa.getOcc(),
				0.0/*velAlong*/, dir);
		
		double [] result = AvoidOccs.getCost(kb, info, seekInfo, spearmanHit.v1, hitDist,
				ignoreSeek, avgVel, maxVel);
		
		// The velocity from AvoidOccs is discarded; this behaviour only contributes cost and
		// always allows full velocity.
		result = new double[] { result[0], info.cache.maxVel };
		
		if (Double.isNaN(result[0]))
			result[0] = 0.0;
		
		return result;
	}

	/**
	 * Hits with a NaN distance are dropped before any of them reaches getHitDist.
	 */
	private void filterNaN(List<Pair<OccAgent, Double>> avoidHits)
	{
		Iterator<Pair<OccAgent, Double>> it = avoidHits.iterator();
		while (it.hasNext())
		{
			Pair<OccAgent, Double> p = it.next();
			if (Double.isNaN(p.v2))
				it.remove();
		}
	}
}
