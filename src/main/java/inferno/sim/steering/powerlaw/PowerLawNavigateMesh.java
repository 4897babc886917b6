/*
 * Steers an agent with a power-law, time-to-collision model. Seek-curve, path-follow, door and
 * time-limit queries are passed to the wrapped ISeekCalc; steer itself computes an acceleration
 * from three terms: a pull toward the desired velocity, repulsion from nearby agents based on
 * predicted collision time, and a push away from the nearest sensed wall. Neighbours are only
 * searched once a previous Steer exists, so the first call steers with no agent repulsion. The
 * summed acceleration is damped by a crowd-size factor, applied over a fixed step of 0.01 to the
 * current velocity, and returned as a new Steer that is also kept for the next call.
 */
package inferno.sim.steering.powerlaw;

import inferno.data2.IAgentBodyShape;
import inferno.data2.OccLocator;
import inferno.data2.OccPriority;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.AvoidObstacles;
import inferno.sim.steering.inverse.ICostCalc;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.InvSteerUtil;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.SeekWallSeparation;
import inferno.sim.steering.inverse.Senses;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import inferno.sim.steering.inverse.Senses$Memory;
import inferno.sim.steering.inverse.Senses$WallHit;

public class PowerLawNavigateMesh implements ISteeringBehavior, Serializable {
	private static final long serialVersionUID = -1176212580497116099L;
	
	private ISeekCalc d_seek;
	/**
	 * Starts null and is set on every steer call; its only use is to enable the neighbour search
	 * from the second call on.
	 */
	private Steer d_lastSteer;
	
	public PowerLawNavigateMesh(final ISeekCalc seek, final ICostCalc... costCalcs) {
		d_seek = seek;
		d_lastSteer = null;
	}
	
	@Override
	public void done(final KB kb, final OccAgent agent, final boolean frustrated) {
	}
	
	@Override
	public void doorCrossed(final double startTime, final OccAgent agent, final DoorQueue door) {
		d_seek.doorCrossed(startTime, agent, door);
	}
	
	@Override
	public SeekCurve generateSeekCurve(final KB kb, final OccAgent agent) throws LostException {
		return d_seek.generateSeekCurve(kb, agent);
	}
	
	@Override
	public PathFollow getPathFollow(final OccAgent agent) {
		return d_seek.getPathFollow(agent);
	}
	
	
	@Override
	public Steer steer(final KB kb, final OccAgent agent, final SeekCurve curve) {
		//Constants of the power law repulsion
		final float m = 11;
		final int tau = 3; //time horizon
		final float agentRad = 0.23F;
		
		// Stays empty on the first call, which also makes numAgents zero there and skips the crowd
		// slowdown.
		List<OccAgent> agents = new ArrayList<OccAgent>();
		final double searchRange = 3.0;
		if(d_lastSteer != null) {
			agents = kb.findOccs(OccLocator.testCyl(agent, searchRange), OccLocator.exclude(agent, Filters.acceptAll()), false);
		}
		
		final int numAgents = agents.size();
		Vector3d v = MoveToGoal.getDesiredVel(curve.curve, agent.getOcc(), kb);
		
		//accumulate force
		Vector3d stepForce = new Vector3d(agent.getPos());
		// The goal-seeking term: the gap between desired and current velocity times a fixed gain.
		Vector3d accel = Inter.scale(Inter.sub(v, agent.getVel()), 1.8518518518518516);
		
		for(OccAgent other : agents) {
			Vector3d otherBody = new Vector3d(other.getPos());
			final double sqrDis = Inter.sub(otherBody, stepForce).lengthSquared();
		
			double rSqr = Math.pow((agentRad + agentRad), 2.0); //square composite radius if outside composite radius
			// Inside the composite radius of 0.46 the squared penetration depth replaces it, e.g.
			// a neighbour 0.3 away gives (0.46 - 0.3)^2 = 0.0256.
			if(sqrDis < rSqr) rSqr = Math.pow((agentRad + agentRad - Math.sqrt(sqrDis)), 2.0); //figure out penetration if inside composite radius
			
			//time to collision
			final Vector3d dis = Inter.sub(otherBody, stepForce);
			final Vector3d vel = Inter.sub(agent.getVel(), other.getVel());
			final double a = vel.dot(vel);
			final double b = dis.dot(vel);
			final double c = dis.dot(dis) - rSqr;
			// Solves |dis - vel*t|^2 = rSqr for t; a is never negative, and the near-zero test
			// avoids dividing when both agents move alike. Example: a neighbour 1 ahead on x
			// closing at 1 gives a = 1, b = 1, c = 1 - 0.2116 = 0.7884, disc = 0.2116, so ttc = (1
			// - 0.46) / 1 = 0.54.
			final double disc = b*b - a*c;
			if(disc > 0 && (a < -0.00001 || a > 0.00001)) {
				final double ttc = (b - Math.sqrt(disc))/ a;
				// Only collisions still ahead in time push; a non-positive root means contact is
				// past or already under way.
				if(ttc > 0) {
					//power law repulsion governing social interactions
					final double repulse = -1*m*Math.exp(-ttc/tau)/(a*Math.pow(ttc, 2.0)) * (2.0/ttc + 1.0/tau);
					//calculate force
					final Vector3d direction = Inter.sub(vel, Inter.scale(Inter.sub(Inter.scale(vel, b), Inter.scale(dis, a)), 1.0/Math.sqrt(disc)));
					direction.scale(repulse);
					accel.add(direction);
				}
			}
		}
		
		// Returns the pair (mobility shape, plain shape); the mobility shape differs only for
		// agents whose vehicle has a free pass.
		final BiFunction<OccAgent, Boolean, Pair<IAgentBodyShape, IAgentBodyShape>> shapeFn = (ag, ignoreHaz) -> {
			boolean mobAllowed = ag.hasVehicle() && ag.getVehicle().getFreePass();
			final IAgentBodyShape body = ag.getGeomCollisionShape(kb, false, ignoreHaz);
			final IAgentBodyShape mobBody = mobAllowed
					? ag.getGeomCollisionShape(kb, true, ignoreHaz)
					: body;
			return new Pair<IAgentBodyShape, IAgentBodyShape>(mobBody, body);
		};
		final Pair<IAgentBodyShape, IAgentBodyShape> shapes = shapeFn.apply(agent, false);
		final OccInfo info = new OccInfo(
				agent,
				agent.getShape(),
				1,
				shapes.v1, shapes.v2,
				OccPriority.lower(agent.getOcc().priority),
				Filters.acceptAll(),
				InvSteerUtil.getSteerMeta(agent).raisedPriorityFilter,
				new OccInfo.CachedData(kb, agent),
				false
			);
		final double maxRadHint = d_seek.getSensingFOV(kb, info);
		final ArrayList maxSensePlanes = new ArrayList<>();
		final double maxRadWall = SeekWallSeparation.getWallSensingRadius(kb, info, maxRadHint);
		final double maxRadSide = AvoidObstacles.getSensingRadius(kb, info);
		final Senses sense = new Senses(
				kb,
				new Senses$Memory(),
				agent,
				curve.curve,
				curve.wallSlider,
				maxRadSide, maxRadWall,
				maxSensePlanes
			);
		// Looks for the nearest wall within 24 along the facing direction, using the curve's
		// transient path filter and both collision shapes.
		final Senses$WallHit hit = sense.senseNearestWallHit(kb, agent.getLoc(), agent.getDirFacing(), 24.0, curve.transientPathFilter, info.shapeGeom, info.shapeGeomDefault);
		
		if(hit != null) {
			Vector3d delFar = new Vector3d(hit.loc.p);
			delFar = Inter.sub(delFar, new Vector3d(agent.getLoc().p));
			
			//check if close enough to consider, otherwise skip the wall
			final double distToWall = delFar.lengthSquared();
			// Skips the wall when the agent moves away from it, when it lies beyond 24, or when
			// the squared distance equals agentRad squared exactly.
			if(!(agent.getVel().dot(delFar) < 0 || distToWall == agentRad*agentRad || distToWall > 24.0*24.0)) {
			
			final double wallSideOverride = 0.23;
			double trueRad;
			
			// 0.0529 is 0.23 squared, so an agent nearer than 0.23 offsets the wall by its actual
			// distance instead of the fixed 0.23.
			if(distToWall < 0.0529) {
				trueRad = Math.sqrt(distToWall);
			} else {
				trueRad = wallSideOverride;
			}
			
			//NOW BEGIN INTERSECTION-FINDING MATH
			final int ttcPersonal = tau;
			final int ttcGeometry = tau;
			double minTime = Double.POSITIVE_INFINITY;
			
			boolean endpoint = false;
			boolean found = false;
			
			Vector3d otherEdge = null;
			boolean useN1 = true;
			
			//check against both endpoints
			if(distance(stepForce, hit.wall.base.n1.p) <= 1.0){
				endpoint = true;
				useN1 = true;
				minTime = distance(stepForce, hit.wall.base.n1.p);
			}
			if(distance(stepForce, hit.wall.base.n2.p) <= 1.0){
				endpoint = true;
				useN1 = false;
				minTime = distance(stepForce, hit.wall.base.n2.p);
			}
			
			//offset the wall segment by trueRad to both sides
			Vector3d vec = new Vector3d(hit.wall.base.n2.p);
			vec.sub(hit.wall.base.n1.p);
			
			// Rotates the wall direction a quarter turn in the x-y plane, keeping z, to get the
			// offset direction.
			Vector3d transVec = new Vector3d(-vec.y, vec.x, vec.z);
			transVec.normalize();
			transVec.scale(trueRad);
	
			Vector3d newStart = new Vector3d(hit.wall.base.n1.p);
			newStart.add(transVec);
			
			Vector3d newEnd = new Vector3d(hit.wall.base.n2.p);
			newEnd.add(transVec);
		
			Vector3d newSegment = Inter.sub(newEnd, newStart);
			
			//UNKNOWNS: 1. time to wall, 2. position along wall
			Vector3d velXS = agent.getVel();
			// Solves pos + vel*t = start + segment*s with 2D cross products (Cramer's rule); a
			// zero determinant means the motion is parallel to the wall and no crossing is tried.
			double det = determinant(velXS, newSegment);
	
			if(det != 0) {
				double denom = 1.0/det;
				Vector3d disPS = new Vector3d(agent.getPos());
				disPS.sub(newStart);
				
				double t = determinant(newSegment, disPS);
				t = t*denom;
				double s = determinant(agent.getVel(), disPS);
				s = s*denom;
				
				// Accepts a crossing only ahead in time, within the segment (s in [0,1]), sooner
				// than any earlier candidate and inside the 3-unit horizon; accepting it drops the
				// endpoint case.
				if(t > 0 && s >= 0 && s <= 1.0 && t < minTime) {
					if(t < ttcGeometry) {
						
						//store edge for use later
						minTime = t;
						otherEdge = newSegment;
						endpoint = false;
						found = true;
					}
				}
			}
			
			// Same test against the copy offset to the other side of the wall, so whichever face
			// is reached first sets minTime.
			Vector3d newStart2 = new Vector3d(hit.wall.base.n1.p);
			newStart2.sub(transVec);
			Vector3d newEnd2 = new Vector3d(hit.wall.base.n2.p);
			newEnd2.sub(transVec);
			Vector3d newSegment2 = Inter.sub(newEnd2, newStart2);
			
			Vector3d velXS2 = agent.getVel();
			double det2 = determinant(velXS2, newSegment2);
			
			if(det2 != 0){
				double denom = 1.0/det2;
				
				Vector3d disPS = new Vector3d(agent.getPos());
				disPS.sub(newStart2);
				
				double t = determinant(newSegment2, disPS);
				t = t*denom;
				double s = determinant(agent.getVel(), disPS);
				s = s*denom;
				
				if(t > 0 && s >= 0 && s <= 1.0 && t < minTime) {
					if(t < ttcGeometry) {
						
						//store edge for use later
						minTime = t;
						otherEdge = newSegment2;
						endpoint = false;
						found = true;
					}
				}
			}

			
			Vector3d p1 = new Vector3d();
			if(endpoint) {
				if(useN1) {
					p1 = new Vector3d(agent.getPos());
					p1.sub(hit.wall.base.n1.p);
					
					double dis = distance(stepForce, hit.wall.base.n1.p);
					// Endpoints are only flagged within 1.0, so the 1.5 branch applies only at
					// exactly 1.0. At 0.5 the factor is 2/0.125 = 16, turning a 0.5-long offset
					// into a push of length 8.
					if(dis < 1.0) {
						p1.scale(2.0/(dis*dis*dis));
					} else {
						p1.scale(1.5);
					}
				}
				else {
					p1 = new Vector3d(agent.getPos());
					p1.sub(hit.wall.base.n2.p);
					
					double dis = distance(stepForce, hit.wall.base.n2.p);
					if(dis < 1.0) {
						p1.scale(2.0/(dis*dis*dis));
					} else {
						p1.scale(1.5);
					}
				}
			}
			else if(found) {
				
				// Same power-law shape as the agent repulsion with minTime as the collision time,
				// divided by minTime squared and the cross product of velocity and offset edge, so
				// its sign follows which way the agent crosses.
				double circ = m*Math.exp(-minTime/ttcPersonal)*(2.0/minTime + 1.0/ttcPersonal);
				double velX = determinant(agent.getVel(), otherEdge);
				circ = circ/(Math.pow(minTime, 2.0)*velX);
				
				//vector perpendicular to the wall, scaled by the repulsion

				Vector3d center = new Vector3d(hit.wall.base.n2.p);
				center.sub(hit.wall.base.n1.p);
				p1 = new Vector3d(-center.y, center.x, center.z);
				p1.scale(circ);
				
				
			}
			
			// With neither an endpoint nor a crossing, p1 is still the zero vector and nothing is
			// added.
			accel.add(p1);
			}
		}
			
	    //hard-coded slowdown
	    if(numAgents > 4)
	        accel.scale(0.90);
	    if(numAgents > 7)
	        accel.scale(0.80);
	    if(numAgents > 15)
	        accel.scale(0.66);
	    if(numAgents > 19)
	        accel.scale(0.46);
	    if(numAgents > 30)
	        accel.scale(0.26);
	    if(numAgents > 50)
	        accel.scale(1.1);
	    if(numAgents > 80)
	        accel.scale(1.2);
	    if(numAgents > 100)
	        accel.scale(1.3);
	    
	    // Integrates the acceleration over a fixed step of 0.01.
	    Vector3d newVel = Inter.add(agent.getVel(), Inter.scale(accel, 0.01));
		final Vector3d lookAt = LookAtUtil.orientToTargetIfVisible(kb,
				agent.getOcc().lookAtSource, agent, agent::getVel);
		// Storing the result also switches on the neighbour search for the next call.
		d_lastSteer = new Steer(
				null,
				curve,
				newVel,
				lookAt,
				agent.getOcc().priority, 1.0,
				Filters.rejectAll(),
				true, true,
				new OccAgent[1] //null element...
		);
		
		return d_lastSteer;
	}
	
	@Override
	public double getTimeLimit(final KB kb, final OccAgent agent) {
		return d_seek.getTimeLimit(kb, agent);
	}
	
	//distance between point and vec
	public double distance(Vector3d vecP, Point3d vec) {
		// Full 3D Euclidean distance, unlike determinant, which ignores z.
		return Math.sqrt(Math.pow(vecP.x - vec.x, 2.0) + Math.pow(vecP.y - vec.y, 2.0) + Math.pow(vecP.z - vec.z, 2.0));
	}
	//find determinant between two vectors
	public double determinant(Vector3d row1, Vector3d row2) {
		// The z-component of the 2D cross product; zero when the two vectors are parallel in x-y.
		return row1.x*row2.y - row1.y*row2.x;
	}
	public void clamp(Vector3d vec, double threshold) {
		double mag = vec.length();
		// Shortens vec in place to length threshold only when it is longer; a zero vector is left
		// unchanged.
		if(mag > threshold) {
			vec.scale(threshold/mag);
		}
	}
	
}
