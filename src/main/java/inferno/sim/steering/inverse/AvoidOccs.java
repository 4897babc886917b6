/*
 * Builds, per agent and step, the list of nearby occupants worth avoiding, then costs candidate
 * directions against it. The constructor drops the agent itself, occupants beyond the sensing
 * radius and, unless waiting, those expected to step aside; getCost then senses hits only among
 * the remaining ones, so its answers depend on the state the constructor saw. getFreePass and the
 * static helpers work without an instance and share the same cost model.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Costs a candidate direction by the occupants it would run into. Each predicted hit leaves a
 * distance to walk before contact; the cost is how much the agent has to slow down to stop short
 * of it, keeping the separation distance. Occupants the agent outranks are expected to step aside
 * and are not avoided, unless the agent is distancing.
 */
public class AvoidOccs
{
	/**
	 * Filter id handed to Senses.getNearOccs.
	 */
	public static final int FILTERID = -1348979970;

	/**
	 * Fraction of the dominant crossing cost that every direction on the same side gets at least.
	 * NaN turns the dominance search off.
	 */
	public static final double IGNORE_IF_DOMINANT = theUtil.getSystemDouble("AvoidOccs.IGNORE_IF_DOMINANT", Double.NaN);

	/**
	 * Occupants kept by the constructor; empty means nothing to avoid in any direction.
	 */
	private final List<OccAgent> d_nearOccs;
	private final boolean d_collideInFront;
	private final boolean d_wait;

	/**
	 * @param sepDist separation distance kept from others
	 * @param collideInFront whether occupants walking ahead along the seek direction are avoided even
	 *        when outranked
	 * @param wait true while distancing: nobody is asked to step aside then
	 */
	public AvoidOccs(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, double sepDist, boolean collideInFront, boolean wait)
	{
		d_collideInFront = collideInFront;
		d_wait = wait;
		d_nearOccs = new ArrayList<>();
		// Pre-filter: occupants farther than the agent can cover before stopping, plus spacing and
		// body sizes, cannot be hit this step.
		double radius = getSensingRadius(kb, oi, sepDist);
		for (OccAgent o : senses.getNearOccs(FILTERID, oi))
		{
			if (o == oi.oa)
				continue;
			if (o.getPos().distance(oi.oa.getPos()) > radius)
				continue;
			// Occupants that will step aside for us are left to do so
			if (!wait && willSeparate(kb, oi, seekInfo, o))
				continue;
			d_nearOccs.add(o);
		}
	}

	/**
	 * Returns {cost, maxVel} of moving in dir, or null when there is no occupant to avoid at all
	 * (the same for every direction). Occupants that make the direction costly are passed to
	 * cbHighCost, when given.
	 *
	 * @param cond occupants to consider
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir,
		Predicate<OccAgent> cond, double sepDist, Consumer<OccAgent> cbHighCost)
	{
		if (d_nearOccs.isEmpty())
			return null;
		// Stopping avoids everyone
		if (dir == null)
			return new double[] { 0.0, 0.0 };

		// cond narrows the kept occupants per call, so one instance serves several filtered
		// queries.
		Collection<OccAgent> occs = theUtil.filter(d_nearOccs, cond);
		List<Pair<OccAgent, Double>> hits = new ArrayList<>(2);
		senses.senseNearestOccHits(kb, occs, oi, dir, hits, null, 0, 1);

		double maxVel = OccAgent.getMaxVel(kb, oi.oa.getOcc(), 0, dir);
		double cost = 0.0;
		// Speed starts at the cached maximum and only drops as hits are seen, so with no usable
		// hit the returned speed is the cached maximum.
		double vel = oi.cache.maxVel;
		for (Pair<OccAgent, Double> hit : hits)
		{
			// A NaN hit time carries no distance and is skipped.
			if (Double.isNaN(hit.v2))
				continue;
			double hitDist = getHitDist(kb, oi, dir, hit.v1, hit.v2);
			// While distancing, nobody ahead is followed closely
			double[] c = getCost(kb, oi, seekInfo, hit.v1, hitDist, d_wait, sepDist, maxVel);
			if (Double.isNaN(c[0]))
				continue;
			// Any positive cost reports the occupant, even when a costlier one is seen later.
			if (c[0] > 0 && cbHighCost != null)
				cbHighCost.accept(hit.v1);
			// The worst hit decides: cost is the maximum and speed the minimum over all hits.
			if (c[0] > cost)
				cost = c[0];
			if (c[1] < vel)
				vel = c[1];
		}
		return new double[] { InvSteerUtil.clampCost(cost), vel };
	}

	/**
	 * Returns {cost, maxVel} for an occupant hit after hitDist.
	 *
	 * @param ignoreSeek when false, an occupant walking ahead the same way as the seek direction is
	 *        followed: the distance it covers in one reaction time is added to hitDist
	 * @param sepDist distance kept from the occupant
	 * @param maxVel speed wanted in the direction
	 */
	public static double[] getCost(KB kb, OccInfo info, SeekInfo seekInfo, OccAgent hit, double hitDist,
		boolean ignoreSeek, double sepDist, double maxVel)
	{
		// Example: hitDist 3, the hit moving 1.2 along the seek direction, reaction time 0.5 and
		// sepDist 0.5 give 3 + 0.6 - 0.5 = 3.1 to brake within; an occupant moving against the
		// seek adds nothing.
		double dist = hitDist;
		if (!ignoreSeek && seekInfo != null && seekInfo.seeking && seekInfo.seekDir != null)
		{
			double along = Util.dot2d(InvSteerUtil.getCollisionVel(hit), seekInfo.seekDir);
			if (along > 0)
				dist += along * info.oa.getOcc().reacTime;
		}
		// Never negative: an occupant already inside the separation distance costs the same as one
		// touching.
		dist = Math.max(0.0, dist - sepDist);
		double[] cost = InvSteerUtil.getCost(kb, info, dist);
		return new double[] { InvSteerUtil.clampCost(cost[0]), Math.min(cost[1], maxVel) };
	}

	/**
	 * Distance the agent walks in dir before touching hit.
	 *
	 * @param hitValue collision time from {@link Senses#senseNearestOccHits}, with the agent moving
	 *        at its cached max speed
	 */
	public static double getHitDist(KB kb, OccInfo info, Vector3d dir, OccAgent hit, double hitValue)
	{
		// A non-positive collision time means contact now.
		if (hitValue <= 0)
			return 0.0;
		// With no direction, the time is scaled by the hit's collision speed instead of the
		// agent's.
		if (dir == null)
			return hitValue * InvSteerUtil.getCollisionVel(hit).length();
		return hitValue * info.cache.maxVel;
	}

	/**
	 * Whether occ can be expected to step aside for the agent: the agent outranks it.
	 */
	public static boolean getSeparateEnabled(KB kb, OccInfo info, OccAgent occ)
	{
		// Negative compare means the agent outranks occ; equal priority does not qualify.
		return InvSteerUtil.compare(kb, info, occ) < 0;
	}

	private boolean willSeparate(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent occ)
	{
		if (!getSeparateEnabled(kb, oi, occ))
			return false;
		// An occupant in a vehicle cannot be pushed aside by one on foot
		if (occ.hasVehicle() && !oi.oa.hasVehicle())
			return false;
		// One walking ahead the same way does not see the agent coming
		if (d_collideInFront && seekInfo.seekDir != null)
		{
			Vector3d toOcc = new Vector3d();
			toOcc.sub(occ.getPos(), oi.oa.getPos());
			// Both must hold: occ lies ahead along the seek direction and also moves along it.
			if (Util.dot2d(toOcc, seekInfo.seekDir) > 0 && Util.dot2d(InvSteerUtil.getCollisionVel(occ), seekInfo.seekDir) > 0)
				return false;
		}
		return true;
	}

	/**
	 * Radius within which occupants can matter: what the agent covers in one reaction time and
	 * while braking from its max speed, plus the separation and two body sizes.
	 */
	public static double getSensingRadius(KB kb, OccInfo oi, double sepDist)
	{
		// Example: max speed 1.3, reaction 0.5, stop acceleration 2, sepDist 0.5 and enclosing
		// radius 0.25 give 0.65 + 0.4225 + 0.5 + 0.5, about 2.07.
		double v = oi.cache.maxVel;
		double reac = oi.oa.getOcc().reacTime;
		double a = oi.oa.getMaxStopAccel(kb);
		// A non-positive stop acceleration leaves out the braking term instead of dividing by
		// zero.
		double brake = a > 0 ? v * v / (2 * a) : 0;
		return v * reac + brake + sepDist + 2 * oi.shapeAgents.getEnclosingRadius();
	}

	/**
	 * Whether the agent may go ahead past the occupants it avoids, because they give way. Otherwise
	 * names the occupant to avoid.
	 *
	 * @param isLaneLeader lane leaders win ties with moving occupants
	 */
	public static FreePassResult getFreePass(KB kb, OccAgent oa, Senses senses, OccAgent[] avoidOccs,
		SeekInfo seekInfo, boolean isLaneLeader)
	{
		double p = oa.getPriority(kb);
		Predicate<OccAgent> raised = InvSteerUtil.getRaisedPriorityFilter(oa);
		for (OccAgent occ : avoidOccs)
		{
			if (occ == null)
				continue;
			// Positive c means occ outranks the agent, which then has no pass.
			int c = OccPriority.compare(oa, p, raised, occ, occ.getPriority(kb), InvSteerUtil.getRaisedPriorityFilter(occ));
			if (c > 0)
				return new FreePassResult(false, occ);
			// Occupants that cannot step aside keep their place
			if (occ.hasVehicle() && !oa.hasVehicle())
				return new FreePassResult(false, occ);
			// On a tie a waiting occupant blocks only if getYieldToIdler says so, and a moving one
			// blocks everyone but a lane leader.
			if (c == 0)
			{
				if (occ.getOcc().waiting)
				{
					if (InvSteerUtil.getYieldToIdler(kb, oa, occ))
						return new FreePassResult(false, occ);
				}
				else if (!isLaneLeader)
					return new FreePassResult(false, occ);
			}
		}
		// Reached only when no listed occupant blocks; null slots and an empty array pass too.
		return FreePassResult.pass();
	}

	/** Outcome of {@link AvoidOccs#getFreePass} */
	public static class FreePassResult
	{
		public final boolean freePass;
		/** The occupant to avoid when there is no free pass */
		public final OccAgent avoidOcc;

		public FreePassResult(boolean freePass, OccAgent avoidOcc)
		{
			this.freePass = freePass;
			this.avoidOcc = avoidOcc;
		}

		public static FreePassResult pass()
		{
			return new FreePassResult(true, null);
		}
	}
}
