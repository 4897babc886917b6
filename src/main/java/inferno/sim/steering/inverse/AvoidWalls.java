/*
 * Scores a candidate steering direction by how soon the agent's body would reach a wall along it,
 * returning a pair of cost and allowed velocity. getCost senses the nearest wall hit within the
 * smaller of the distance to the seek curve's end and a sensing radius built from stopping
 * distances. It turns the hit distance into a cost either by linear interpolation between a
 * minimum and maximum hit distance or, when the accurate-cost property is set, through
 * InvSteerUtil.getCost. For vehicles without a free pass it first sweeps the body's rotation
 * toward the direction, and stores a reversed orientation that getGoalOrient later returns for an
 * equal direction vector.
 */
package inferno.sim.steering.inverse;

import common.geom.Trig;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

public class AvoidWalls implements Serializable
{
	static final long serialVersionUID = 1L;
	
	private static final double COLLISION_RESPONSE_TIME = 2.0;
	/**
	 * Each switch depends only on whether the system property exists, not on its value, and is
	 * read once when the class loads.
	 */
	private static final boolean USE_ACCURATE_COST =
			System.getProperty("AvoidWalls.ACCURATE_COST") != null;
	private static final boolean USE_SWENSON =
			System.getProperty("AvoidWalls.SWENSON") != null;
	
	private KB d_kb;
	/**
	 * Vector3d compares by component values, so any vector equal to a recorded direction finds its
	 * entry, not just the same instance.
	 */
	private HashMap<Vector3d, Vector3d> goalOrients =  new HashMap<>();
	private boolean isVehicle;

	/**
	 * Only the knowledge base and whether the agent has a vehicle are kept; the other arguments
	 * are not used here.
	 */
	public AvoidWalls(KB kb, OccInfo info, Senses senses, SeekInfo seekInfo)
	{
		d_kb = kb;
		isVehicle = info.oa.hasVehicle();
	}

	/**
	 * Polygon bodies get false for the slider's flag and all other shapes get true; the slid
	 * vector is then projected onto the plane of the agent's triangle so it stays on the floor.
	 */
	public static Vector3d adjustDir(KB kb, OccAgent oa, Senses senses, Vector3d dir)
	{
		Vector3d result = senses.getWallSlider().slide(dir,
				!(oa.getOcc().bodyShape instanceof PolygonShape));
		Util.projectAlongZEq(oa.getOcc().tri.plane, result);
		return result;
	}

	public double[] getCost(KB kb, OccInfo info, Senses senses,
			SeekInfo  seekInfo, boolean ignoreSeek,
			Vector3d dir, boolean checkDoors)
	{
		// When doors are being checked for a non-polygon agent without tight geometry, the
		// direction is scored as free, with cost 0 at full velocity.
		if (checkDoors && dir != null && !(info.oa.getOcc().bodyShape instanceof PolygonShape) &&
				!info.oa.hasTightGeomRepresentation())
			return new double[] { 0.0, info.cache.maxVel };
		
		OccAgent oa = info.oa;
		Point3d seekCurveLast = seekInfo.seekCurve.get(1.0);
		// Parameter 1.0 is the end of the seek curve.
		double dist = oa.getPos().distance(seekCurveLast);

		if (dir != null && seekInfo.seekDir != null && !ignoreSeek)
		{
			double absCos = Math.abs(dir.dot(seekInfo.seekDir));
			// Dividing by the cosine gives the travel along dir needed to cover the same distance
			// along the seek direction, e.g. 4 m at 60 degrees (cosine 0.5) becomes 8 m; a
			// perpendicular dir gives infinity, which the sensing radius then caps.
			dist = theUtil.eq0(absCos, 0.0) ? Double.POSITIVE_INFINITY : dist / absCos;
		}
		
		double sensingRadius = getSensingRadius(kb, info, oa.getOcc().boundaryLayer);
		double maxDist = Math.min(dist, sensingRadius);

		Predicate transientPathFilter = seekInfo.transientPathFilter;

		double goalDeltaAngle = 0.0;
		IAgentBodyShape shapeAgents = info.shapeGeom;
		if (isVehicle && !info.oa.getVehicle().getFreePass())
		{
			if (dir == null)
				return new double[] { 0.0, info.cache.maxVel };

			goalDeltaAngle = Inter.angleAbs(oa.getDirFacing(), dir);
			// For turns of 90 degrees or more, the sweep is tried rotating in place (scale 0) and
			// moving along dir at each step (scale 1); if either collides, the negated dir is
			// recorded as this direction's goal orientation.
			if (goalDeltaAngle >= Math.PI/2.0 &&
					(findRotationCollision(oa, dir, 0.0, maxDist) ||
					findRotationCollision(oa, dir, 1.0, maxDist)))
			{
				Vector3d orient = new Vector3d(dir);
				orient.negate();
				goalOrients.put(dir, orient);
			}

			// A smaller turn that already hits a wall while rotating in place gets full cost at
			// once.
			if (goalDeltaAngle < Math.PI / 2.0 &&
					findRotationCollision(oa, dir, 0.0, maxDist))
					return new double[] { 1.0, info.cache.maxVel };

			// Walls are then sensed using the body already rotated to face dir.
			shapeAgents = oa.getVehicle().rotateShape((PolygonShape) shapeAgents, dir);
		}
		
		Senses$WallHit wallHit = senses.senseNearestWallHit(kb, oa.getLoc(), dir,
				maxDist, transientPathFilter, shapeAgents, info.shapeGeomDefault);

		if (wallHit != null)
		{
			if (checkDoors && dir != null && wallHit.wall.isDoor() &&
				wallHit.wall.data.node.isClosed(kb, oa))
				return new double[] { 0.0, info.cache.maxVel };

			// Hits farther than the seek curve's end or the sensing radius don't limit this
			// direction.
			if (dist < wallHit.dist)
				return new double[] { 0.0, info.cache.maxVel };
			if (sensingRadius < wallHit.dist)
				return new double[] { 0.0, info.cache.maxVel };

			if (!USE_ACCURATE_COST)
			{
				double vel = info.cache.currVel;
				// With checkCache false no boundary layer is added, so this is only the stopping
				// distance at the current velocity.
				double minHitDist = getMinHitDist(kb, info.oa, vel, false, oa.getOcc().boundaryLayer);
				double maxHitDist = minHitDist;
				if (!USE_SWENSON) maxHitDist += getMaxHitDist(kb, info);
				else maxHitDist = getMaxHitDistSwenson(kb, info);
				// Cost is 1.0 at minHitDist and falls to 0.0 at maxHitDist, e.g. with 1 m and 3 m
				// a hit at 2 m gives 0.5 before clamping.
				double cost = InvSteerUtil.clampCost(
					KnownFuncs.linInterp(minHitDist, 1.0, maxHitDist, 0.0, wallHit.dist));

				if (isVehicle && dir != null) // Vehicle turned away from its facing direction.
				{
					// Large turns return this cost at full velocity, skipping the stopping limit
					// and the slide adjustment below.
					if (goalDeltaAngle >= Math.PI/2.0)
					{
						cost = InvSteerUtil.clampCost(
								KnownFuncs.linInterp(minHitDist, 1.0, maxHitDist, 0.0, wallHit.dist));
						return new double[] { cost, info.cache.maxVel };
					}
				}

				// Velocity is limited to what can still stop within the gap left beyond the
				// stopping distance.
				double maxVel = InvSteerUtil.getMaxVelToStop(kb,info, Math.max(0.0, wallHit.dist - minHitDist));
				// A near-zero allowed velocity blocks the direction outright, unless the agent is
				// a vehicle with a free pass, which keeps its cost at full velocity.
				if (theUtil.le0(maxVel, 1e-6))
				{
					if (!isVehicle || !info.oa.getVehicle().getFreePass())
						return new double[] { 1.0, 0.0 };
					
					return new double[] { cost, info.cache.maxVel };
				}
				
				// Only walking agents that are seeking get this adjustment.
				if (!ignoreSeek && seekInfo.seekDir != null &&
						wallHit.wall != null && !isVehicle)
				{
					if (cost > 0.0)
					{
						WallSlider wallSlider = new WallSlider(wallHit.loc.p,
								seekInfo.transientPathFilter, wallHit.wall);
						Vector3d slideDir = wallSlider.slide(dir, true);

						// If sliding along the hit wall makes no progress toward the seek
						// direction the cost is full; otherwise it shrinks as the slide stays
						// close to dir, e.g. a dot of 0.8 keeps 20% of the cost.
						if (theUtil.le0(slideDir.dot(seekInfo.seekDir), 1e-6))
							cost = 1.0;
						else
							cost *= 1.0 - slideDir.dot(dir);
					}
				}
				return new double[] { cost, maxVel };
			}
			else
			{
				// Element 0 is the cost and element 1 the velocity; the gap excludes the boundary
				// layer and is never negative.
				double[] cost = InvSteerUtil.getCost(kb, info, Math.max(0.0, wallHit.dist - oa.getOcc().boundaryLayer));

				if (isVehicle && dir != null) // Vehicle turned away from its facing direction.
				{
					if (goalDeltaAngle >= Math.PI/2.0)
					{
						return new double[] { cost[0], info.cache.maxVel };
					}
				}

				if (theUtil.le0(cost[1], 1e-6))
				{
					if (!isVehicle || !info.oa.getVehicle().getFreePass())
						return new double[] { 1.0, 0.0 };
					
					return new double[] { cost[0], info.cache.maxVel };
				}

				if (!ignoreSeek && seekInfo.seekDir != null &&
						wallHit.wall != null && !isVehicle)
				{
					WallSlider wallSlider = new WallSlider(wallHit.loc.p,
							seekInfo.transientPathFilter, wallHit.wall);
					Vector3d slideDir = wallSlider.slide(dir, true);

					if (theUtil.le0(slideDir.dot(seekInfo.seekDir), 1e-6))
					{
						cost[0] = 1.0;
					}
					else
					{
						double fi = slideDir.dot(dir);
						cost[0] *= 1.0 - fi;
					}
				}
				return cost;
			}
		}

		// No wall within range: free at full velocity.
		return new double[] { 0.0, info.cache.maxVel };
	}

	/**
	 * Rotates the vehicle's body from its facing toward dirToGoal in steps of pi/30 (6 degrees),
	 * moving the centre by dirToGoal times deltaScale at each step, and returns true at the first
	 * step whose shape touches a wall. The sweep stops when the remaining angle drops below the
	 * step or the summed movement reaches maxDist; with deltaScale 0 the centre never moves, so
	 * only the angle ends it. Each exit ends the timer it began.
	 */
	private boolean findRotationCollision(OccAgent oa, Vector3d dirToGoal, double deltaScale, double maxDist)
	{
		Engine.TIME_ACCUM.begin("findRotColWalls");
		
		Vector3d currDir = new Vector3d(oa.getDirFacing());
		if (currDir == null || dirToGoal == null)
		{
			Engine.TIME_ACCUM.end("findRotColWalls");
			return false;
		}

		double deltaAngle = Trig.angle(currDir, dirToGoal);

		PolygonShape collisionShape = oa.getVehicle().rotateShape(currDir);
		double incr = Math.PI / 30.0;
		// The sign of the angle picks the rotation direction.
		incr = deltaAngle > 0.0 ? incr : -incr;

		Vector3d centerDelta = new Vector3d(dirToGoal);
		centerDelta.scale(deltaScale);
		double stepDist = 0.0;

		while (Math.abs(deltaAngle) > 1e-6 && Math.abs(deltaAngle) >= Math.abs(incr) && stepDist < maxDist)
		{
			Point3d center = new Point3d(collisionShape.getCenter());
			center.add(centerDelta);
			stepDist += center.distance(collisionShape.getCenter());
			collisionShape = collisionShape.translateToAndRotate(center, incr);
			deltaAngle = Trig.angle(collisionShape.getDir(), dirToGoal);
			// The last step shrinks to the angle that remains so the sweep doesn't rotate past the
			// goal.
			if (Math.abs(deltaAngle) < Math.abs(incr))
				incr = deltaAngle;

			if (collisionShape.testCollisionWalls(d_kb, 0.0))
			{
				Engine.TIME_ACCUM.end("findRotColWalls");
				return true;
			}
		}
		Engine.TIME_ACCUM.end("findRotColWalls");
		return false;
	}
	
	/**
	 * Enclosing radius plus stopping distance at the current velocity plus the larger look-ahead
	 * distance; the Swenson variant drops the stopping-distance term.
	 */
	public static double getSensingRadius(KB kb, OccInfo info, double boundaryLayer)
	{
		if (!USE_SWENSON)
			return info.shapeGeom.getEnclosingRadius() +
				getMinHitDist(kb, info.oa, info.cache.currVel, false, boundaryLayer) +
				getMaxHitDist(kb, info);
		else
			return info.shapeGeom.getEnclosingRadius() + getMaxHitDistSwenson(kb, info);
	}
	
	/**
	 * The boundary layer is added only when checkCache is true.
	 */
	private static double getMinHitDist(KB kb, OccAgent oa, double vel, boolean checkCache, double boundaryLayer)
	{
		return (checkCache ? boundaryLayer : 0.0) + OccAgent.calcStopDist(vel, oa.getMaxStopAccel(kb));
	}
	
	/**
	 * The larger of the stopping distance from maximum velocity and the distance covered at the
	 * current velocity within the response time, e.g. 1.5 m/s over 2 s gives 3 m.
	 */
	private static double getMaxHitDist(KB kb, OccInfo info)
	{
		return Math.max(
				OccAgent.calcStopDist(info.cache.maxVel, info.oa.getMaxStopAccel(kb)),
				info.cache.currVel * COLLISION_RESPONSE_TIME);
	}
	
	/**
	 * Replaces the constant-velocity term with the distance travelled while accelerating from the
	 * current toward the maximum velocity over the response time.
	 */
	private static double getMaxHitDistSwenson(KB kb, OccInfo info)
	{
		return Math.max(
				OccAgent.calcStopDist(info.cache.maxVel, info.oa.getMaxStopAccel(kb)),
				OccAgent.calcTravelDist(info.cache.currVel, info.cache.maxVel,
						info.oa.getMaxStartAccel(kb), COLLISION_RESPONSE_TIME));
	}
	
	/**
	 * Returns null for directions getCost has not recorded.
	 */
	public Vector3d getGoalOrient(Vector3d dir)
	{
		return goalOrients.get(dir);
	}
}
