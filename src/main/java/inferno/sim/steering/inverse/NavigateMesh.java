package inferno.sim.steering.inverse;

import common.data.EscalatorPreference;

import inferno.data2.IAgentBodyShape;
import inferno.data2.Behavior;
import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.AgentVehicle;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LookAtUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ListSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuadFunction;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

/**
 * Specifies steering that balances several independent "forces", such as steering to move toward
 * a seek direction, avoiding obstacles and avoiding agents. The search for the best direction is conducted
 * using a mesh of candidate directions.
 */
public class NavigateMesh implements ISteeringBehavior, Serializable
{
	static final long serialVersionUID = 1L;
	
	/** True to disable raising priority when stuck */
	public static final boolean NO_HIGH_PRIORITY = (System.getProperty("NavigateMesh.NO_HIGH_PRIORITY") != null);
	
	/** Direction cost at or below which the search for a better direction stops. */
	private static final double LOWCOST_THRESHHOLD = 0.01;
	
	/**
	 * Interface that must be implemented to enable seek behavior when using this steering behavior
	 */
	private ISeekCalc d_seek;
	private final Predicate<OccAgent> d_avoidFilter;
	private final Predicate<OccAgent> d_collisionFilter;
	private final ICostCalc[] d_additionalCalcs;
	
	private Steer d_lastSteer = null;
	private double d_nextSteerTime = 0;
	
	public NavigateMesh(ISeekCalc seek, Predicate<OccAgent> avoidFilter, Predicate<OccAgent> collisionFilter,
		ICostCalc... additionalCalcs)
	{
		d_seek = seek;
		d_additionalCalcs = additionalCalcs;
		d_avoidFilter = avoidFilter;
		d_collisionFilter = collisionFilter;
	}

	
	@Override
	public void done(KB kb, OccAgent oa, boolean success) {	}

	/**
	 * Notification that a door has been crossed, which is needed by
	 * some seek behaviors
	 * @param time Current simulation time
	 * @param oa Occupant
	 * @param doorQueue Door queue crossed
	 */
	@Override
	public void doorCrossed(double time, OccAgent oa, DoorQueue doorQueue)
	{
		d_seek.doorCrossed(time, oa, doorQueue);
	}
	
	/**
	 * Generates the curve used to guide seek behavior as well as the wall sliding curve
	 * @param kb
	 * @param oa Occupant to generate an update for
	 * @return A seek curve
	 * @throws LostException Thrown if target for seek cannot be located
	 */
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
	{
		return d_seek.generateSeekCurve(kb, oa);
	}
	
	@Override
	public PathFollow getPathFollow(OccAgent agent)
	{
		return d_seek.getPathFollow(agent);
	}

	
	public String getName() { return "Inverse-steering Mesh Navigation"; }
	
	
	public void setSeekCostCalc(ISeekCalc seek)
	{
		d_seek = seek;
	}
	
	@Override
	public double getTimeLimit(KB kb, OccAgent agent) { return d_seek.getTimeLimit(kb, agent); }
	
	
	/**
	 * @return True if currSteer needs to be calculated/recalculated
	 */
	private boolean isSteeringDirty(KB kb)
	{
		// The cached steer expires at d_nextSteerTime, with 1.E-6 tolerance on the time
		// comparison.
		return (d_lastSteer == null) || theUtil.ge(kb.getCurrentSimTime(), d_nextSteerTime, 1.E-6);
	}
	
	
	@Override
	public Steer steer(KB kb, OccAgent oi, SeekCurve seek)
	{
		// Return cached steer if it is still valid
		if (!isSteeringDirty(kb))
			return InvSteerUtil.getSteerMeta(d_lastSteer).tightGeometry ? d_lastSteer : d_lastSteer.applySeek(seek);
		
		
		final Predicate<OccAgent> avoidFilter = d_avoidFilter;
		final Predicate<OccAgent> collisionFilter = d_collisionFilter;
		
		// Get lowest cost direction
		BestDir bestDir = getLowestCostDir(kb, oi, seek, avoidFilter, collisionFilter);
		double speed = bestDir.speed;
		// Scales the chosen direction by its allowed speed, e.g. (0.6, 0.8, 0) at 1.2 m/s gives
		// (0.72, 0.96, 0). A zero direction gives zero velocity.
		final Vector3d velNeeded = Util3D.scale(bestDir.dir, speed); // Unit vector scaled by how fast it is ok to move
		assert Util.isValid(velNeeded);
		
		Supplier<Vector3d> orientNeeded = () ->
		{
			// Below about 1.E-3 m/s the seek's idle orientation is used when it provides one.
			if (velNeeded.lengthSquared() <= 1.E-6)
			{
				Vector3d idleOrient = d_seek.getIdleOrient(kb, oi);
				if (idleOrient != null) return idleOrient;
			}

			if (oi.isWaiting(kb)) // Don't do anything fancy if we are waiting for something
				return velNeeded.lengthSquared() == 0 ? oi.getDirFacing() : Util3D.normalize(velNeeded);
			
			Vector3d seekDir = seek.curve.getTangent(0);
			Vector3d faceDir;
			if (bestDir.orient != null)
				faceDir = bestDir.orient;
			else
			{
				boolean useDirFacing = false;
				
				// If we have a non-zero velocity but it goes behind this occupant, turn to face that direction too
				if (useDirFacing && oi.getOcc().bodyShape instanceof PolygonShape && (velNeeded.lengthSquared() == 0))
					faceDir = oi.getDirFacing();
				else if (velNeeded.lengthSquared() == 0)
					faceDir = seekDir;
				else if (velNeeded.dot(seekDir) < 0)
					faceDir = Util3D.negate(velNeeded);
				else
					faceDir = new Vector3d(velNeeded);
			}
			
			faceDir.normalize();
			return faceDir;
		};
			
		Vector3d orient = LookAtUtil.orientToTargetIfVisible(kb, oi.getOcc().lookAtSource, oi, orientNeeded);
		InvSteerMeta meta = null;
		boolean tightGeometry = false;
		// The best direction's meta is carried into the steer only if it is still valid.
		if (bestDir.meta.isValidMeta(kb))
		{
			meta = bestDir.meta;
			tightGeometry = bestDir.meta.tightGeometry;
		}
		
		// Only the first avoided occupant is passed on to the Steer.
		OccAgent firstAvoid = (bestDir.avoidOccs.length == 0) ? null : bestDir.avoidOccs[0];
		boolean hasCollisionFilter = !Predicates.alwaysFalse(collisionFilter);
		d_lastSteer = new Steer(meta, bestDir.seek,
			velNeeded, 
			orient,
			bestDir.priority,
			bestDir.squeezeFactor,
			bestDir.collisionFilter,
			tightGeometry,
			hasCollisionFilter,
			new OccAgent[] { firstAvoid });
		
		// Calculate how long until this steering is invalid
		d_nextSteerTime = oi.calcNextUpdate(kb, oi.getOcc().reacTime);
		
		return d_lastSteer;
	}
	

	/**
	 * Returns a direction result for the case where an agent must not move in any direction
	 */
	private BestDir getNoMovementDir(KB kb, OccAgent oiRaw, SeekCurve seek, Predicate<OccAgent> collisionFilter)
	{
		// The agent that cannot move takes a lowered priority. Its meta has an empty
		// raised-priority filter and no wall-stuck time.
		double priority = OccPriority.lower(oiRaw.getOcc().priority);
		
		// Create initial structure to ensure that no movement occurs
		InvSteerMeta meta = new InvSteerMeta(0, 0,
			Filters.rejectAll(),
			new Senses$Memory(),
			InvSteerMeta$Memento.DEFAULT, false, Double.NaN, false);

		BestDir invalidDir = new BestDir(seek, GeomConstants.VEC3D_ZERO, 0.0,
			priority, 1.0, new OccAgent[0], false, collisionFilter, meta, null);
		return invalidDir;
	}
	
	
	/**
	 * Returns the direction of travel that has the lowest cost using the various algorithm
	 * components.
	 */
	private BestDir getLowestCostDir(KB kb, OccAgent oi, SeekCurve seekCurve,
		Predicate<OccAgent> avoidFilter, final Predicate<OccAgent> collisionFilter)
	{
		if (KB.DEBUG_STEERING && oi.isSelected())
		{
			System.out.printf("Selected Agent (t=%s):%n", kb.getCurrentSimTime());
		}

		
		// Get cached data available from the KB
		OccInfo.CachedData cache = new OccInfo.CachedData(kb, oi);

		// The agent can't move
		if (cache.maxVel == 0)
			return getNoMovementDir(kb, oi, seekCurve, collisionFilter);
		
		// Create the geometry collision shapes of an agent. The first shape may allow crossings
		// when the agent's vehicle has a free pass; the second never does.
		BiFunction<OccAgent, Boolean, Pair<IAgentBodyShape, IAgentBodyShape>> shapesFor = (oa, tight) ->
		{
			// The first shape may allow crossings when the vehicle has a free pass. The second
			// never allows them and is the same object when no pass is held.
			boolean allowCross = oa.hasVehicle() && oa.getVehicle().getFreePass();
			IAgentBodyShape shapeGeomDefault = oa.getGeomCollisionShape(kb, false, tight); // Always with no allowed crossings
			IAgentBodyShape shapeGeom = allowCross ? oa.getGeomCollisionShape(kb, true, tight) : shapeGeomDefault; // May be shapeGeomDefault
			
			return new Pair<>(shapeGeom, shapeGeomDefault);
		};

		Pair<IAgentBodyShape, IAgentBodyShape> shapes = shapesFor.apply(oi, false);
		
		// Use a wall slider sized to the agent's shape when it has a tight geometry representation
		SeekCurve nonTightSeekCurve = seekCurve;
		// Tight-representation agents get a wall slider sized to their enclosing radius.
		// nonTightSeekCurve keeps the original for the tight retry.
		if (oi.hasTightGeomRepresentation())
		{
			double enClosingRadius = shapes.v1.getEnclosingRadius(); 
			WallSlider newWallSlider = Util.getWallSlider (kb, oi, enClosingRadius,
				seekCurve.wallSlider.getEdgeFilter());
			seekCurve = new SeekCurve( 
				seekCurve.curve, newWallSlider, seekCurve.transientPathFilter, seekCurve.seeking
				);
		}
			
		OccInfo oiRaw = new OccInfo(oi, oi.getShape(), 1.f, // squeeze factor
			shapes.v1, // shapeGeom
			shapes.v2, // shapeGeomDefault
			OccPriority.lower(oi.getOcc().priority),
			collisionFilter,
			InvSteerUtil.getSteerMeta(oi).raisedPriorityFilter, // In case we switch to Raw, accept all occupants that we accept now
			cache,
			false); // tightGeometry
		
		// Get the seek info and the separation
		d_seek.init(kb, oiRaw, seekCurve.curve);
		IdleSeparation sep = d_seek.getSeparation(kb, oiRaw);
		SeekInfo seekInfo = d_seek.getSeekInfo(kb, oiRaw, seekCurve);
		
		double sensingRadius = sep.getSensingRadius(kb, oiRaw); 

		// Polygon bodies use 2.2 times their enclosing radius, so 0.5 gives 1.1. The maxima below
		// can only enlarge this.
		if (oiRaw.oa.getOcc().bodyShape instanceof PolygonShape)
			sensingRadius = 2 * oiRaw.oa.getOcc().bodyShape.getEnclosingRadius() * 1.1;
		
		sensingRadius = Math.max(sensingRadius, AvoidOccs.getSensingRadius(kb, oiRaw, sep.getSepDist()) );
		sensingRadius = Math.max(sensingRadius, SocialDistance.getSensingRadius(kb, oiRaw));
		
		for (ICostCalc oCalc : d_additionalCalcs)
		{
			double oRadius = oCalc.getOccSensingRadius(kb, oi); 
			if (oRadius > sensingRadius)
			{
				sensingRadius = oRadius;
			}
		}
		
		// Next we need to calculate all agents within our sensing radius.
		// Use the largest sensing radius needed so that LaneBehavior has all the agents it needs (it needs all agents
		// in a lane - not only agents we slow down for)
		double pathSensingFOV = d_seek.getSensingFOV(kb, oiRaw);
		double wallSensingRadius = SeekWallSeparation.getWallSensingRadius(kb, oiRaw, pathSensingFOV);
		double obstacleSensingRadius = AvoidObstacles.getSensingRadius(kb, oiRaw);
		
		List<Senses$AgentFilter> searchSpecs = new ArrayList<Senses$AgentFilter>();

		// getSpeedFromDensity looks up agents with this same filter id, so both places must use
		// the same value.
		searchSpecs.add(new Senses$AgentFilter(-1348979970, avoidFilter, sensingRadius, pathSensingFOV));
		Senses$AgentFilter laneSearchSpec = LaneBehavior.getAgentFilter(oiRaw, seekInfo, avoidFilter);
		if (laneSearchSpec != null)
			searchSpecs.add(laneSearchSpec);
		
		// Ensure that our previous senses memory is available to update
		InvSteerMeta steerMeta = InvSteerUtil.getSteerMeta(oi);
		// The previous sense memory is reused so senses can update it instead of starting empty.
		Senses$Memory senseMemory = (steerMeta.senseMemory != null) ? steerMeta.senseMemory : new Senses$Memory();
		
		Senses senses = new Senses(kb, senseMemory, oi, 
			seekCurve.curve, seekCurve.wallSlider, 
			obstacleSensingRadius, wallSensingRadius,
			searchSpecs);

		
		// If social distancing is in effect, we may need to implement a check.
		TriFunction<OccInfo, IdleSeparation, SeekInfo, Optional<SocialDistance>> optSocialDist = ( okiRaw, ksep, kseek) ->
		{
			// Social distancing applies only when not separating and only if the agent has it
			// enabled.
			if (!ksep.isSeparating() && (okiRaw.oa.isSocialDistancingEnabled()))
			{
				return Optional.of(new SocialDistance(kb, okiRaw, kseek, senses));
			}
			else
			{
				return Optional.empty();
			}
		};
		
		
		// Initialize the separation
		sep.init(kb, seekCurve.wallSlider, oiRaw, seekInfo, senses);
		
		// Social distancing may involve additional deviations for which candidate directions need to be considered
		Optional<SocialDistance> socialDist = optSocialDist.apply(oiRaw, sep, seekInfo);

		
		// If we are on a stair or a walkway, but not taking the stairs/walkway
		// exclude some of the useable directions since we prefer STAND_LEFT or STAND_RIGHT
		
		// Get the dirs we need consideration for, prune the ones we don't want
		int zeroSpeedOptions = 0;
		zeroSpeedOptions |= socialDist.map(SocialDistance::getSeekSampleOptions).orElse(0);
		
		Vector3d[] dirs = d_seek.getSeekDirs(kb, oiRaw, seekInfo, sep, zeroSpeedOptions);
		Vector3d[] prunedDirs = dirs;
		
		// On moving terrain with a stand-left or stand-right preference, only directions on that
		// side of the seek direction are kept. The full-stop option and directions along seek are
		// removed too.
		if ( oiRaw.oa.getLoc().tri.getSpeedModifier().getTerrainSpeed() != 0. &&
			oiRaw.oa.getOcc().movingTerrainPref != EscalatorPreference.WALK &&
			oiRaw.oa.getOcc().movingTerrainPref != EscalatorPreference.STAND_ANYWHERE && 
			seekInfo.seekDir != null)
		{
			List<Vector3d> cPruned = new ArrayList<>();
			Vector3d seekDir = seekInfo.seekDir;
			Predicate<Double> rightHand = oiRaw.oa.getOcc().movingTerrainPref == EscalatorPreference.STAND_LEFT ?
				d -> d > 0 : d -> d < 0;
			for (Vector3d dir : dirs)
			{
				if (dir != null && rightHand.test(Util.sAngle2d(seekDir, dir)))
					cPruned.add(dir);
			}
			prunedDirs = cPruned.toArray(new Vector3d[cPruned.size()]);
		}
		
		
		Dir bestDir = getLowestCostDir(kb, oiRaw, seekInfo, prunedDirs, senses, sep, socialDist);

		InvSteerMeta socialMeta = InvSteerUtil.getSteerMeta(oi);
		// A tRaisedPriorityEnd of 0 is treated as no window set, which keeps error detection
		// active.
		boolean inErrorDetectedRange = (socialMeta.tRaisedPriorityEnd == 0) 
				|| (kb.getCurrentSimTime() <= socialMeta.tRaisedPriorityEnd);
		// A vehicle counts as stuck after 0.25 s without progress, and only inside that window.
		boolean isStuck = oiRaw.oa.hasVehicle() 
					&& oiRaw.oa.getVehicle().isStuckForAtLeast(kb, 0.25)  
					&& inErrorDetectedRange;

		// The free pass is cleared on every evaluation and is set again only by the priority
		// branches below.
		if (oi.hasVehicle())
		{
			oi.getVehicle().setFreePass(false);
		}
		
		// This predicate returns true if we require occupant cooperation (by yielding or right of way) to proceed
		TriPredicate<Dir, OccInfo, SeekInfo> needHighPriority = (Dir kBestDir, OccInfo koiRaw, SeekInfo kseekInfo) -> 
		{
			return kseekInfo.seeking && (isStuck || kBestDir.avoidOccs.length > 0)
				&& kb.getCurrentSimTime() >= socialMeta.tRaisedPriorityBegin 
				&&
				(isStuck ||
					theUtil.eq0(kBestDir.speed * kBestDir.speed, 1.E-6) ||
					theUtil.le0(kBestDir.dir.dot(kseekInfo.seekDir), 1.E-9) ||
					kBestDir.meta.isLaneLeader ||
					checkAngleToCurVel(kBestDir, koiRaw.oa.getVel(), socialMeta.tRaisedPriorityEnd, kb.getCurrentSimTime()));
		};
		
		// Same as needHighPriority but needs neither avoided occupants nor lane leadership.
		TriPredicate<Dir, OccInfo, SeekInfo> needWallBypass = (kBestDir, koiRaw, kseekInfo) -> {
			
			return kseekInfo.seeking 
				&& kb.getCurrentSimTime() >= socialMeta.tRaisedPriorityBegin 
				&& (isStuck ||
					theUtil.eq0(kBestDir.speed * kBestDir.speed, 1.E-6) ||
					theUtil.le0(kBestDir.dir.dot(kseekInfo.seekDir), 1.E-9) ||
					checkAngleToCurVel(kBestDir, koiRaw.oa.getVel(), socialMeta.tRaisedPriorityEnd, kb.getCurrentSimTime()));
		};
		
		// Tight geometry is tried when the agent is stuck on a wall or needs no cooperation, and a
		// wall bypass is needed.
		TriPredicate<Dir, OccInfo, SeekInfo> shouldTryTightGeometry = (kBestDir, koiRaw, kseekInfo) ->
		{
			return koiRaw.oa.hasTightGeomRepresentation()
				&& (kBestDir.stuckOnWall || !needHighPriority.test(kBestDir, koiRaw, kseekInfo))
				&& needWallBypass.test(kBestDir, koiRaw, kseekInfo);
		};
		
		
		// For instances where we were already stuck on walls to follow, continue the fixed tight geometry
		// while the persist time has not run out
		double tStuckOnWalls;
		// An earlier wall-stuck state keeps tight geometry in force until persistTime has passed
		// since it began.
		boolean stuckOnWalls = !Double.isNaN(socialMeta.tStuckOnWallsBegin)
			&& kb.getCurrentSimTime() <= socialMeta.tStuckOnWallsBegin + oi.getOcc().persistTime;
		
		if (oiRaw.oa.hasTightGeomRepresentation() && (stuckOnWalls || shouldTryTightGeometry.test(bestDir, oiRaw, seekInfo) ))
		{
			// We need to issue a tight geometry calc.
			Pair<IAgentBodyShape, IAgentBodyShape> shapesTight = shapesFor.apply(oi, true);

			oiRaw = new OccInfo(oiRaw.oa, oiRaw.shapeAgents,
				oiRaw.squeezeFactor,
				shapesTight.v1,
				shapesTight.v2,
				oiRaw.priority, oiRaw.collisionFilter,
				oiRaw.raisedPriorityFilter, oiRaw.cache, true);
			
			// The tight retry goes back to the seek curve from before the wall slider was resized.
			seekCurve = nonTightSeekCurve;
			senses.setWallSlider(seekCurve.wallSlider);
			seekInfo = d_seek.getSeekInfo(kb, oiRaw, seekCurve);
			
			sep.init(kb, seekCurve.wallSlider, oiRaw, seekInfo, senses);
			
			bestDir = getLowestCostDir(kb, oiRaw, seekInfo, prunedDirs, senses, sep, socialDist);
			// The original wall-stuck start time is kept so persistTime counts from the first
			// detection.
			tStuckOnWalls = !Double.isNaN(socialMeta.tStuckOnWallsBegin) ? 
				socialMeta.tStuckOnWallsBegin : kb.getCurrentSimTime();
		}
		else
		{
			tStuckOnWalls = Double.NaN;
		}
			

		// Best dir may need correction according to right of way rules or obstacles
		if (needHighPriority.test(bestDir, oiRaw, seekInfo) && !NO_HIGH_PRIORITY)
		{
			// Check for cycle breaking option
			AvoidOccs.FreePassResult hasPriority;
			// The cycle breaker gets a free pass when any occupant it avoids is part of the cycle
			// it must break.
			if (kb.getCycleBreaker().isCycleBreaker(oi)
				&& containsAny (kb.getCycleBreaker().getCycleToBreak(oi), Arrays.asList(bestDir.avoidOccs)))
			{
				hasPriority = AvoidOccs.FreePassResult.pass();
			}
			else
			{
				hasPriority = AvoidOccs.getFreePass(kb, oi, senses, bestDir.avoidOccs, seekInfo,
					bestDir.meta.isLaneLeader);
			}
			
			if (oi.hasVehicle())
			{
				oi.getVehicle().setFreePass(hasPriority.freePass);
			}
			
			// Help the agent squeeze past the avoidObjects. Base the squeeze factor on
			// the speed chosen and the shape of the occupant.

			BiPredicate<Vector3d, SeekInfo> seekNotBehind = (vel, seekInf) -> 
				theUtil.gt0(vel.dot(seekInf.seekDir), 1.E-9);

			BiPredicate<Dir, SeekInfo> validDir = (dir, seekInf) -> seekNotBehind.test(dir.dir, seekInf) &&
				theUtil.gt0(dir.speed * dir.speed, 1.E-6);
			
			// If we aren't getting a free pass, we need to see who to avoid

			if (!hasPriority.freePass)
			{
				// If we are stuck and clip the boundary, try again with a free pass
				if (isStuck && oi.hasVehicle() && (kb.clipsBoundary(oi.getOcc(), oiRaw.shapeGeom, 0.1 * oiRaw.shapeGeom.getEnclosingRadius())))
				{
					AgentVehicle vehicle = oi.getVehicle();
					vehicle.setFreePass(true);
					
					// Update the fields of oi that might have changed
					Pair<IAgentBodyShape, IAgentBodyShape> ashapes = shapesFor.apply(oi, oiRaw.tightGeometry);

					oiRaw = new OccInfo(
						oiRaw.oa, oiRaw.shapeAgents,
						oiRaw.squeezeFactor,
						ashapes.v1, // shapeGeom
						ashapes.v2, // shapeGeomDefault
						oiRaw.priority, oiRaw.collisionFilter,
						oiRaw.raisedPriorityFilter, oiRaw.cache, oiRaw.tightGeometry);
					
					Dir chuteDir = getLowestCostDir(kb, oiRaw, seekInfo, d_seek.getSeekDirs(kb, oiRaw, seekInfo, sep, zeroSpeedOptions), senses, sep, socialDist);
					if (validDir.test(chuteDir, seekInfo))
					{
						return new BestDir(seekCurve, chuteDir.dir, chuteDir.speed,
							chuteDir.priority, chuteDir.squeezeFactor, chuteDir.avoidOccs, chuteDir.stuckOnWall,
							chuteDir.collisionFilter,
							new InvSteerMeta(0, 0,
								// Keep accepting the same agents if we are already accepting them
								oiRaw.raisedPriorityFilter,
								senses.getMemory(),
								chuteDir.meta.memento,
								oiRaw.tightGeometry, tStuckOnWalls, chuteDir.meta.isLaneLeader), chuteDir.orient);
					}
					
					// The chute direction failed, so the free pass granted above is withdrawn.
					vehicle.setFreePass(false);
				}
				
				// If we are not a vehicle, squeeze with needed squeezeFactor
				if (!oi.hasVehicle() && (bestDir.squeezeFactor != 1))
				{
					double collisionFactor = oi.getOcc().getCollisionFactor(bestDir.squeezeFactor);
					// Recalc body to squeeze to
					IAgentBodyShape ashapeGeom = oi.getCollisionShape(collisionFactor);
					
					// Update the fields of oi that might have changed
					oiRaw = new OccInfo(oiRaw.oa, ashapeGeom, bestDir.squeezeFactor,
						oiRaw.shapeGeom, oiRaw.shapeGeomDefault,
						oiRaw.priority, oiRaw.collisionFilter, oiRaw.raisedPriorityFilter, oiRaw.cache, oiRaw.tightGeometry);
					
					IdleSeparation newSep = d_seek.getSeparation(kb, oiRaw);
					newSep.init(kb, seekCurve.wallSlider, oiRaw, seekInfo, senses);
					Optional<SocialDistance> newSocialDist = optSocialDist.apply(oiRaw, newSep, seekInfo);
					int newZeroSpeedOptions = zeroSpeedOptions | newSocialDist.map(SocialDistance::getSeekSampleOptions).orElse(0);
					bestDir = getLowestCostDir(kb, oiRaw, seekInfo, d_seek.getSeekDirs(kb, oiRaw, seekInfo, newSep, newZeroSpeedOptions), senses, newSep, newSocialDist);
				}
				
				// Only the occupant named by the free-pass result is reported as the one to avoid.
				return new BestDir(seekCurve, bestDir.dir, bestDir.speed,
					oiRaw.priority, bestDir.squeezeFactor, new OccAgent[] { hasPriority.avoidOcc }, bestDir.stuckOnWall, bestDir.collisionFilter,
					new InvSteerMeta(0.0, 0.0, Filters.rejectAll(), senses.getMemory(), bestDir.meta.memento,
					oiRaw.tightGeometry, tStuckOnWalls, bestDir.meta.isLaneLeader), bestDir.orient);
			}
			else
			{
				// Cooperation needed to help us and we are getting a free pass.
				// Possibly-colliding agents will evade
				
				// Raise our priority a notch - others will see this and evade us
				double priority = OccPriority.raise(oiRaw.priority);
				
				// We start with the current steering collision rules
				Predicate<OccAgent> collFilter = oi.getLastSteer() != null ?
					oi.getLastSteer().collisionFilter : Filters.acceptAll();
				
				// Ensure that we continue to get right of way
				Predicate<OccAgent> rfilter = getRaisedPriorityFilter(socialMeta, bestDir.avoidOccs);
				
				QuadFunction<SeekCurve, Dir, OccInfo, OccAgent[], BestDir> toBest = (ksc, krd, koi, kocc) ->
				{
					BestDir kbd = new BestDir(ksc, krd.dir, krd.speed, krd.priority, krd.squeezeFactor, krd.avoidOccs,
						krd.stuckOnWall, krd.collisionFilter,
						new InvSteerMeta(kb.getCurrentSimTime() + oi.getOcc().persistTime, 0,
							getRaisedPriorityFilter(socialMeta, kocc),
							senses.getMemory(), krd.meta.memento,
							koi.tightGeometry, tStuckOnWalls, krd.meta.isLaneLeader),
						krd.orient);
					return kbd;
				};
				
				TriFunction<SeekCurve, Dir, Boolean, BestDir> toBestFreePass = (fsc, frd, fTightGeometry) ->
				{
					return new BestDir(fsc, frd.dir, frd.speed,
					frd.priority, frd.squeezeFactor, frd.avoidOccs, frd.stuckOnWall, frd.collisionFilter,
					new InvSteerMeta(0.0, kb.getCurrentSimTime() + oi.getOcc().persistTime,
						Filters.rejectAll(),
						senses.getMemory(), frd.meta.memento, fTightGeometry, tStuckOnWalls,
						frd.meta.isLaneLeader), frd.orient);
				};
				
				// This loop repeats only through the continue below, after the collision filter
				// has been replaced by one that rejects the avoided occupants.
				for ( ;; )
				{
					// Equal priorities here mean raising left the priority unchanged. An agent
					// that re-entered a door queue then takes the free pass as is.
					if (priority == oi.getOcc().priority && oi.getOcc().reEnteredDoorQueue)
						return toBestFreePass.apply(seekCurve, bestDir, oiRaw.tightGeometry);
					else
					{
						// Try to get yet higher priority,
						// Get current squeeze factor and reduce to minimum
						
						// Calc collisionFactor
						double crespects = oi.getOcc().getCollisionFactor(oi.getOcc().minSqueezeFactor);
						
						Pair<IAgentBodyShape, IAgentBodyShape> shapesNew = shapesFor.apply(oi, oiRaw.tightGeometry);

						// Update the fields of oi that might have changed
						OccInfo oinew = new OccInfo(oiRaw.oa, 
							oiRaw.oa.getCollisionShape(crespects),	
							oiRaw.oa.getOcc().minSqueezeFactor,
							shapesNew.v1, // shapeGeom
							shapesNew.v2, // shapeGeomDefault
							priority, collFilter, rfilter, oiRaw.cache, oiRaw.tightGeometry);
						
						IdleSeparation sepNew = d_seek.getSeparation(kb, oinew);
						sepNew.init(kb, seekCurve.wallSlider, oinew, seekInfo, senses);
						Optional<SocialDistance> newSocialDist = optSocialDist.apply(oinew, sepNew, seekInfo);
						Dir dir3 = getLowestCostDir(kb, oinew, seekInfo, d_seek.getSeekDirs(kb, oinew, seekInfo, sepNew, 3),
							senses, sepNew, newSocialDist);
						
						OccAgent[] occs = bestDir.avoidOccs; // Occs we use if we get the free pass
						
						// The priority could not be raised and the minimum-squeeze direction still
						// goes backwards or is stopped.
						if (oi.getOcc().priority == oinew.priority && !validDir.test(dir3, seekInfo))
						{
							if (oi.getLastSteer() != null)
							{
								// Still inside the raised-priority window, so stop. Polygon bodies
								// keep the best direction with speed 0 so orientation is
								// preserved, and other bodies get a zero vector.
								if (kb.getCurrentSimTime() < socialMeta.tRaisedPriorityEnd)
								{
									// No more raising, we are stuck
									Vector3d vel = oi.getOcc().bodyShape instanceof PolygonShape ? bestDir.dir :
										new Vector3d(0, 0, 0);
									return new BestDir(seekCurve, vel, 0, dir3.priority, dir3.squeezeFactor, dir3.avoidOccs,
										dir3.stuckOnWall, dir3.collisionFilter,
										new InvSteerMeta(socialMeta.tRaisedPriorityEnd, 0.0, 
											getRaisedPriorityFilter(socialMeta, occs),
											senses.getMemory(), dir3.meta.memento,
											oiRaw.tightGeometry, tStuckOnWalls, dir3.meta.isLaneLeader), dir3.orient
										);
								}
							}
							
							// If we aren't raising our priority, and we are not being prevented from going by collisions
							// then we could get stuck - in that case we should relax our restriction to collide
							// with the offending occupant
							if (Filters.alwaysTrue(collFilter) && bestDir.avoidOccs.length > 0)
							{
								if (KB.DEBUG_STEERING)
								{
									System.out.printf("Occupant stuck - becoming non-corporeal: t=%g, occ=%s%n", kb.getCurrentSimTime(), oi.getOcc().name);
								}
								collFilter = Filters.reject(bestDir.avoidOccs);
								continue;
							}
							return toBestFreePass.apply(seekCurve, bestDir, oiRaw.tightGeometry);
						}
						return toBest.apply(seekCurve, dir3, oinew, occs);
					}
				}
			}
		}
		
		return new BestDir(seekCurve, bestDir.dir, bestDir.speed,
			bestDir.priority, bestDir.squeezeFactor, bestDir.avoidOccs, bestDir.stuckOnWall, bestDir.collisionFilter,
			new InvSteerMeta(0.0, socialMeta.tRaisedPriorityBegin, Filters.rejectAll(), senses.getMemory(), bestDir.meta.memento,
				!Double.isNaN(tStuckOnWalls), tStuckOnWalls, bestDir.meta.isLaneLeader), bestDir.orient);
	}
	
	/**
	 * Tells whether the chosen direction would noticeably change the current heading.
	 */
	private boolean checkAngleToCurVel(Dir krd, Vector3d kVel, double kTend, double curTime)
	{
		// Comparing against an end time of 0 returns false for any positive time.
		if (kTend < curTime) return false;
		if (theUtil.eq(kVel.length(), 0.0, 1.E-6)) return false;
		// Since any velocity is practically never going to equal the velocity we last updated with,
		// check to see if we are close in direction. If we are, then we would just be replacing
		// it
		
		Vector3d tempVel = new Vector3d(krd.dir);
		Vector3d vel2 = new Vector3d(kVel);
		tempVel.normalize();
		vel2.normalize();
		
		// True only inside the raised-priority window, while moving, and when the best direction
		// differs from the current velocity by at least 22.5 degrees. cos(PI/8) is about 0.924, so
		// a dot of 0.9 returns true.
		return theUtil.le(tempVel.dot(vel2), Math.cos(Math.PI / 8), 1.E-6);
	}
	
	private static boolean containsAny(Collection<?> okbreaker, Collection<?> occsToAvoid)
	{
		for (Object ooi : occsToAvoid)
		{
			if (okbreaker.contains(ooi))
				return true;
		}
		return false;
	}
	

	/**
	 * Merges the occupant arrays into one accept list and ORs it with the meta's existing
	 * raised-priority filter.
	 */
	private static Predicate<OccAgent> getRaisedPriorityFilter(InvSteerMeta meta, OccAgent[]... additional)
	{
		List<OccAgent> list = new ArrayList<>();
		if (additional.length > 0)
		{
			list.addAll(Arrays.asList(additional[0]));
			for (int i = 1; i < additional.length; ++i)
			{
				for (OccAgent ooi : additional[i])
				{
					if (!list.contains(ooi))
						list.add(ooi);
				}
			}
		}
		
		// The result accepts the listed occupants or anything the previous meta filter accepted,
		// so acceptance only grows. Duplicates are removed only from the second array onward.
		return Filters.or(Filters.accept(list), meta.raisedPriorityFilter);
	}
	
	private double getSpeedFromDensity(KB kb, OccInfo oi, Vector3d dir, Senses senses, SeekInfo seekInfo)
	{
		// Maximum velocity is used when there is no seek direction, when the direction has no
		// horizontal part, or when the density is zero.
		if (seekInfo.seekDir == null)
			return oi.cache.maxVel;
		
		if (dir == null)
		{
			// A null direction falls back to the seek curve tangent at its start.
			dir = seekInfo.seekCurve.getTangent(0);
		}
		
		// Try to normalize it
		Vector2d normDir = new Vector2d(dir.x, dir.y);
		if (Util2D.safeNormalize(normDir, 1.E-9) == 0)
			return oi.cache.maxVel;
		
		Collection<OccAgent> nearOccs = senses.getNearOccs(-1348979970, oi);
		
		
		List occs = new ArrayList<>();
		
		// Scan for the density in that direction
		Collection<OccAgent> neighbors = InvSteerUtil.getOccsAffectingDensity(
			kb, oi.oa, seekInfo, senses, nearOccs);
		
		for (OccAgent oi2 : neighbors)
		{
			occs.add(new Pair<>(oi2, oi2.getPos()));
		}
		
		
		double density = InvSteerUtil.getDensityFromSpacing(kb, oi, oi.oa.getPos(), normDir, occs).density;
		
		if (density == 0)
			return oi.cache.maxVel;
		
		return OccAgent.getMaxVel(kb, oi.oa.getOcc(), density, dir);
	}
	
	/**
	 * Uses the dominance search when it is enabled and there is a seek direction,
	 * otherwise the original search.
	 */
	private Dir getLowestCostDir(KB kb, OccInfo oi, SeekInfo seekInfo,
		Vector3d[] prunedDirs,
		Senses senses, IdleSeparation sep, Optional<SocialDistance> socialDist)
	{
		// A NaN IGNORE_IF_DOMINANT disables the dominance search. Social distancing is passed only
		// to the original search.
		if (Double.isNaN(AvoidOccs.IGNORE_IF_DOMINANT) || seekInfo.seekDir == null)
			return getLowestCostDirOriginal(kb, oi, seekInfo, prunedDirs, senses, sep, socialDist);
		else
		{
			return getLowestCostDirUsingDominance(kb, oi, seekInfo, prunedDirs, senses, sep);
		}
		
	}
	
	
	/**
	 * Finds the lowest cost direction among the candidate directions.
	 */
	private Dir getLowestCostDirOriginal(KB kb, OccInfo oiRaw, SeekInfo seekInfo,
		Vector3d[] dirs,
		Senses senses, IdleSeparation sep, Optional<SocialDistance> socialDist)
	{
		List<Vector3d> cDirs = Arrays.asList(dirs);
		double maxVel = oiRaw.cache.maxVel;
		
		// Density limits speed only when not separating. A zero result returns the no-movement
		// direction.
		if (!sep.isSeparating())
		{
			// Get preferred speed from occ density if this is not a separation calc
			Vector3d preferredDir = oiRaw.cache.currVel > 0 ? 
				oiRaw.oa.getVel() : seekInfo.seekCurve.getTangent(0);
			
			maxVel = getSpeedFromDensity(kb, oiRaw, preferredDir, senses, seekInfo);
			if (maxVel == 0)
				return getNoMovementDir(kb, oiRaw.oa, null, oiRaw.collisionFilter);
			
			// Replace the cached data with the new data
			oiRaw = new OccInfo(oiRaw.oa, oiRaw.shapeAgents,
				oiRaw.squeezeFactor,
				oiRaw.shapeGeom,
				oiRaw.shapeGeomDefault, oiRaw.priority,
				oiRaw.collisionFilter,
				oiRaw.raisedPriorityFilter,
				new OccInfo.CachedData(maxVel, oiRaw.cache.currVel), oiRaw.tightGeometry);
		}
		
		final OccInfo koiRaw = oiRaw;
		
		// The agent waits when social distancing reports it is distancing.
		boolean wait = socialDist.map(SocialDistance::isDistancing).orElse(false);
		for (ICostCalc oCalc : d_additionalCalcs)
		{
			oCalc.init(kb, oiRaw, seekInfo, senses); 
		}
		
		boolean kisLowestPri = OccPriority.isLocallyHighest(oiRaw.priority);
		
		// Any behavior components we might need (that aren't needed for fleeing)
		
		// Get seek cost calculation object if we aren't fleeing.
		ISeekCalc noFleeSeek = sep.isSeparating() ? null : d_seek;
		
		BehaviorWeights behaviorWeights = (noFleeSeek != null) ? 
			noFleeSeek.getWeights(kb, oiRaw, wait) : 
				new BehaviorWeights(oiRaw.oa, oiRaw.oa.getOcc().bodyShape, wait);
		
		// Create the components of the algorithm we need consideration for
		// LaneBehavior is used whether we are separating or not. That affects internal logic.
		LaneBehavior laneBehavior = (behaviorWeights.laneBehavior != 0.0) && (seekInfo.seekDir != null) ?
			new LaneBehavior(kb, oiRaw, senses, seekInfo, !sep.isSeparating()) : null;
		boolean isLaneLeader = false;
			
		CornerBehavior cornerBehavior = (behaviorWeights.cornerBehavior != 0.0) && // If we care about corner behavior
			!((laneBehavior != null) && (laneBehavior.isInCounterFlow())) ?	// And we are not counter-flowing
			new CornerBehavior(kb, oiRaw, seekInfo, senses) : null;
			
		AvoidOccs avoidOccs = (behaviorWeights.avoidOccs != 0.0) ? 
			new AvoidOccs(kb, oiRaw, senses, seekInfo, sep.getSepDist(), true, wait) : null;
			
		// SeekSeparation requires a seek direction, no separation and a current velocity
		SeekSeparation sepSeek = ((seekInfo.seekDir != null) && 
			(!sep.isSeparating())) && (oiRaw.cache.currVel > 0) && (behaviorWeights.seekSep != 0.0) ? 
			new SeekSeparation(kb, oiRaw, seekInfo, senses, 
				// Social distancing may ask us to ignore occupants we are separating from
				socialDist.isPresent() ?
					(oa2)-> !socialDist.get().separateFrom(kb, koiRaw, oa2) :
					Predicates.alwaysTrue()) :
			null;
				
		SeekWallSeparation seekSep = ((seekInfo.seekDir != null) &&
			(!sep.isSeparating())&& (oiRaw.cache.currVel > 0)) 
			&& !kisLowestPri
			&& (behaviorWeights.seekWallSep != 0.0) ? 
			new SeekWallSeparation(kb, oiRaw, seekInfo, senses) : null;
			
		AvoidWalls avoidWalls = (behaviorWeights.avoidWalls != 0.0) ? 
			new AvoidWalls(kb, oiRaw, senses, seekInfo) : null;
		
		AvoidObstacles avoidObstacles = (behaviorWeights.avoidObstacles != 0.0) && kb.hasImpedingTris() && senses
			.hasNearbyHazards(kb, oiRaw) ?
			new AvoidObstacles(kb, oiRaw, senses, seekInfo) : null;
			
		PassBehavior passBehavior = ((behaviorWeights.pass != 0.0) &&
			PassBehavior.isNeeded(kb, oiRaw, seekInfo, senses, laneBehavior != null && laneBehavior.isInCounterFlow(), wait)) ?
				new PassBehavior() : null;
			
		// Vehicles ignore the occupants the separation is driven by. Non-vehicles use all
		// occupants unless separating, when the condition rejects everyone.
		Predicate<OccAgent> cond;
		if (oiRaw.oa.hasVehicle())
			cond = Filters.reject(sep.getInfluencingOccs());
		else
		{
			cond = sep.isSeparating() ? Predicates.alwaysFalse() : Predicates.alwaysTrue();
		}
		// Put the separation move direction right after the preferred direction
		if ((cDirs.get(0) != null) &&
			(sep.isSeparating()) && (sep.getMoveVec().lengthSquared() > 0))
		{
			List<Vector3d> ocDirs = new ArrayList<Vector3d>(cDirs.size() + 1);
			ocDirs.add(cDirs.get(0));
			ocDirs.add(new Vector3d (sep.getMoveVec()));
			Util3D.safeNormalize(ocDirs.get(1), 1.E-9);
			ocDirs.addAll(cDirs.subList(1, cDirs.size()));	
			cDirs = ocDirs;
		}
		
		// Reset the dirs to be the whole range that we need to consider
		cDirs = addVehicleDirs(kb, oiRaw, cDirs, laneBehavior != null && laneBehavior.isInCounterFlow());
		Vector3d preferredDir = cDirs.get(0);	
		
		boolean allowCrossAvoid = oiRaw.oa.hasVehicle() ? oiRaw.oa.getVehicle().getFreePass() : false;
		
		CostAccum accum = new CostAccum(oiRaw, preferredDir);
		Vector3d bestDir = null;
		
		// Normalize the direction according to wall-sliding. 
		Function<Vector3d, Vector3d> normDir = krdDir -> 
		{
			// Returns null when wall sliding changed the direction and either collapsed it to zero
			// or seek disallows the result.
			Vector3d careWallSlideDir = AvoidWalls.adjustDir(kb, koiRaw.oa, senses, krdDir);
			// For sliding curve contacts (wall slider)
			if (!careWallSlideDir.epsilonEquals(krdDir, 1.E-6) && 
				((careWallSlideDir.lengthSquared() == 0.0) || ((noFleeSeek != null) &&
				!noFleeSeek.isDirectionAllowed(kb, koiRaw.oa, preferredDir, careWallSlideDir))))
			{
				return null;
			}
			return careWallSlideDir;
		};
		
		
		// normalize them all and throw them out if they either shouldn't normalize, or 
		// don't allow passage against walls
		List<Vector3d> normedDirs = new ArrayList<>(cDirs.size());
		for (int j = 0; j < cDirs.size(); ++j)
		{
			Vector3d krdDir = cDirs.get(j);
			if (krdDir == null)
			{
				// null corresponds to full stop as an option
				normedDirs.add(null);
				continue;
			}
			else
			{
				Vector3d careWallSlideDir = normDir.apply(krdDir);
				
				if (careWallSlideDir == null)
				{
					// A rejected preferred direction is dropped but still records a high-cost
					// wall. The first remaining entry is then treated as preferred.
					if (j == 0)
					{
						// Bad directions are ignored, but the preferred one records a high cost wall
						accum.newDir(oiRaw, krdDir, true);
						Consumer<Boolean> highCostWallCons = accum.getHighCostWallConsumer();
						if (highCostWallCons != null)
							highCostWallCons.accept(true);
					}
				}
				else
					normedDirs.add(careWallSlideDir);
			}
		}
		cDirs = normedDirs;
		
		if (socialDist.isPresent())
		{
			socialDist.get().init(kb, oiRaw, senses, seekInfo, cDirs);
		}
		
		// A false from add() skips all later behaviors for that direction, so this order decides
		// which costs are ever computed.
		for (int j = 0; j < cDirs.size(); ++j)
		{
			Vector3d krdDir = cDirs.get(j);
			
			// Add up all the costs of all the different needs that this dude has.
			
			final OccInfo oiRawLocal = oiRaw;
			accum.newDir(oiRawLocal, krdDir, j == 0);
					
			if (noFleeSeek != null) {
				double[] costr = noFleeSeek.getCost(kb, oiRawLocal, senses, seekInfo,
					preferredDir, krdDir);
				if (!accum.add(Behavior.SEEK, behaviorWeights.seek, costr))
					continue;
			}
			
			Consumer<OccAgent> cb = accum.getHighCostOccConsumer();
			Consumer<Boolean> wallCb = accum.getHighCostWallConsumer();
			if (sepSeek != null)
			{
				double[] cost = sepSeek.getCost(kb, oiRawLocal, senses, seekInfo, krdDir, wait, cb);
				if (!accum.add(Behavior.SEEKSEP, behaviorWeights.seekSep, cost))
					continue;
			}	
			
			// If we have socialdistance, it may prefer directions
			if (socialDist.isPresent())
			{
				double[] costr = socialDist.get().getCost(kb, oiRawLocal, senses, seekInfo,
					krdDir, cb);
				if (!accum.add(Behavior.SOCIALDIST, behaviorWeights.socialDist, costr))
					continue;
			}
			
			if (seekSep != null)
			{
				double[] costrs = seekSep.getCost(kb, oiRawLocal, senses, seekInfo, krdDir, wait);
				if (!accum.add(Behavior.SEEKWALLSEP, behaviorWeights.seekWallSep, costrs))
					continue;
			}				
			
			if (passBehavior != null)
			{
				double[] costr = passBehavior.getCost(kb, oiRawLocal, senses, seekInfo, krdDir, cb);
				if (!accum.add(Behavior.PASS, behaviorWeights.pass, costr))
					continue;
			}
				
			if (sep.isSeparating())
			{
				// Separation
				double[] cost = sep.getCost(kb, oiRawLocal, senses, seekInfo,
					krdDir, cb);
				if (!accum.add(Behavior.SEP, 1.0, cost))
					continue;
			}
			
			if (avoidWalls != null)
			{
				double[] costr = avoidWalls.getCost(kb, oiRawLocal, senses, seekInfo,
					sep.isSeparating(), krdDir, j == 0);
				// A wall cost of exactly 1 marks the preferred direction as blocked by a wall.
				if (wallCb != null && (theUtil.eq(costr[0], 1.0, 1.E-6)))
				{
					wallCb.accept (true);
				}
				
				// Non-vehicles drop a direction on abort, or on a full wall cost unless crossing
				// is allowed. Vehicles are never dropped here.
				if ((!accum.add(Behavior.AVOIDWALLS, behaviorWeights.avoidWalls, costr)
					|| (costr[0] >= 1.0f) && !allowCrossAvoid)
					&& !oiRaw.oa.hasVehicle())
					continue;
			}
			
			if (avoidOccs != null)
			{
				double[] costr = avoidOccs.getCost(kb, oiRawLocal, senses, seekInfo,
					krdDir, cond, sep.getSepDist(), cb);
					
				// Null can be returned if there is a reason for us not to avoid occupants
				if (costr != null)
				{
					if (!accum.add(Behavior.AVOIDOCCS, behaviorWeights.avoidOccs, costr))
						continue;
				}
			}
			
			// Stay in my lane - when going with the flow
			if (laneBehavior != null)
			{
				double[] laneCost = laneBehavior.getCost(kb, oiRawLocal, senses, seekInfo, krdDir);
				if (laneCost != null) 
				{
					isLaneLeader = laneBehavior.isLaneLeader();
					if (accum.navMeshData != null)
						kb.getProps().setDbg(oiRaw.oa.getOcc(), "LANE_BEHAVIOR", laneBehavior);

					if (!accum.add(Behavior.LANEBEHAVIOR, behaviorWeights.laneBehavior, laneCost))
						continue;
				}
			}
			
			if (cornerBehavior != null)
			{
				double[] costr = cornerBehavior.getCost(krdDir, oiRawLocal, seekInfo,
					!sep.isSeparating(), sep.getSepDist(), preferredDir);
				if (costr != null) 
				{
					if (!accum.add(Behavior.CORNERBEHAVIOR, behaviorWeights.cornerBehavior, costr))
						continue;
				}
			}
								
			if (avoidObstacles != null)
			{
				double[] costr = avoidObstacles.getCost(kb, oiRawLocal, senses, seekInfo,
					sep.isSeparating(), krdDir, j == 0);

				// avoidObstacles can return null to indicate it does not apply
				if (costr != null && !accum.add(Behavior.AVOIDOBSTACLES, behaviorWeights.avoidObstacles, costr))
					continue;
			}
			
			boolean firstAbort = false;
			// Other enabled cost functions
			for (ICostCalc oCalc : d_additionalCalcs)
			{
				double[] costs = oCalc.getCost(kb, oiRawLocal.oa, senses, seekInfo,
					krdDir);
				if (!accum.add(Behavior.ADDITIONAL, 1.0, costs))
				{
					firstAbort = true;
					break;
				}
			}
			
			if (firstAbort)
				continue;
			
			accum.record(j);
			bestDir = krdDir;

			// The first direction at or below 0.01 wins outright, so candidate order matters.
			if (accum.dirCost <= LOWCOST_THRESHHOLD)
				break;
		}
		
		accum.finalizeData(kb);
		
		kb.getProps().setDbgFunc(oiRaw.oa.getOcc(), "COUNTERFLOWING", 
			() -> laneBehavior != null && laneBehavior.isInCounterFlow() ? (laneBehavior.isLaneLeader() ? 2 : 1) : 0);
		
		// If no direction was recorded the agent stands still. The speed reported is the
		// accumulator's initial maximum velocity.
		if (bestDir == null)
		{
			bestDir = new Vector3d(0, 0, 0);
		}
		
		Collection<OccAgent> bestHCOccs = accum.bestHCOccs;
		double squeeze = shouldSqueeze(kb, oiRaw, senses, seekInfo, preferredDir, sep, bestHCOccs) ?
			oiRaw.oa.getOcc().minSqueezeFactor : 1;
		
		// If we are separating and have no speed we need to include those occs
		if (sep.isSeparating())
		{
			// If we have negative cost, or the speed is zero then we need to include those occs.
			// They will penalize us if they are near in a future evaluation
			if (preferredDir != null && ((theUtil.lt0(bestDir.dot(preferredDir), 1.E-9)) || (accum.bestTravelSpeed == 0)))
			{
				// don't modify the returned value from getInfluencingOccs !!!
				bestHCOccs = new ListSet<>(bestHCOccs);
				bestHCOccs.addAll(sep.getInfluencingOccs());
			}
		}
		// The filter and memory are left null here, and callers build the final meta.
		InvSteerMeta meta = new InvSteerMeta(0, 0, null, null,
			new InvSteerMeta$Memento(sep.isSeparating()), 
			oiRaw.tightGeometry, Double.NaN, isLaneLeader);
		return new Dir(bestDir, accum.bestTravelSpeed,
			oiRaw.priority, squeeze, theUtil.toArray(bestHCOccs, OccAgent.class), accum.bestHighCostWall, oiRaw.collisionFilter, meta,
			avoidWalls != null ? avoidWalls.getGoalOrient(bestDir) : bestDir);
	}
	
	
	
	/**
	 * Uses the algorithm where if we can ignore a predecessor in a dominant direction and
	 * can travel directly toward our target, then we may select a direction, which ignores the predecessor as a worst cost.
	 */
	private Dir getLowestCostDirUsingDominance(KB kb, OccInfo oiRaw, SeekInfo seekInfo,
		Vector3d[] dirs,
		Senses senses, IdleSeparation sep)
	{
		double maxVel = oiRaw.cache.maxVel;
		if (!sep.isSeparating())
		{
			// Get preferred speed from where we are currently going. If we aren't moving, go in seek direction
			Vector3d preferredDir = oiRaw.cache.currVel > 0 ? 
				oiRaw.oa.getVel() : seekInfo.seekCurve.getTangent(0);
				
			maxVel = getSpeedFromDensity(kb, oiRaw, preferredDir, senses, seekInfo);
			if (maxVel == 0)
				return getNoMovementDir(kb, oiRaw.oa, null, oiRaw.collisionFilter);
			
			// Replace the cached data with the new data
			oiRaw = new OccInfo(oiRaw.oa, oiRaw.shapeAgents,
				oiRaw.squeezeFactor,
				oiRaw.shapeGeom,
				oiRaw.shapeGeomDefault, oiRaw.priority,
				oiRaw.collisionFilter,
				oiRaw.raisedPriorityFilter,
				new OccInfo.CachedData(maxVel, oiRaw.cache.currVel), oiRaw.tightGeometry);
		}
		
		// The dominance search never waits.
		boolean wait = false;
		for (ICostCalc oCalc : d_additionalCalcs)
		{
			oCalc.init(kb, oiRaw, seekInfo, senses);
		}
		
		boolean kisLowestPri = OccPriority.isLocallyHighest(oiRaw.priority);
		
		// Get seek cost calculation object if we aren't fleeing.
		ISeekCalc noFleeSeek = sep.isSeparating() ? null : d_seek;
		
		BehaviorWeights behaviorWeights = (noFleeSeek != null) ? 
			noFleeSeek.getWeights(kb, oiRaw, wait) : 
				new BehaviorWeights(oiRaw.oa, oiRaw.oa.getOcc().bodyShape, wait);
		
		// Create the components of the algorithm we need consideration for
		// LaneBehavior is used whether we are separating or not. That affects internal logic.
		LaneBehavior laneBehavior = (behaviorWeights.laneBehavior != 0.0) && (seekInfo.seekDir != null) ?
			new LaneBehavior(kb, oiRaw, senses, seekInfo, !sep.isSeparating()) : null;
		boolean isLaneLeader = false;
			
		CornerBehavior cornerBehavior = (behaviorWeights.cornerBehavior != 0.0) && // If we care about corner behavior
			!((laneBehavior != null) && (laneBehavior.isInCounterFlow())) ?	// And we are not counter-flowing
			new CornerBehavior(kb, oiRaw, seekInfo, senses) : null;
			
		AvoidOccs avoidOccs = (behaviorWeights.avoidOccs != 0.0) ? 
			new AvoidOccs(kb, oiRaw, senses, seekInfo, sep.getSepDist(), true, wait) : null;
		
		
		// SeekSeparation requires a seek direction, no separation and a current velocity
		SeekSeparation sepSeep = ((seekInfo.seekDir != null) && 
			(!sep.isSeparating())) && (oiRaw.cache.currVel > 0) && (behaviorWeights.seekSep != 0.0) ? 
			new SeekSeparation(kb, oiRaw, seekInfo, senses, Predicates.alwaysTrue()) : null;
				
		SeekWallSeparation seekSep = ((seekInfo.seekDir != null) &&
			(!sep.isSeparating())&& (oiRaw.cache.currVel > 0)) 
			&& !kisLowestPri
			&& (behaviorWeights.seekWallSep != 0.0) ? 
			new SeekWallSeparation(kb, oiRaw, seekInfo, senses) : null;
			
		AvoidWalls avoidWalls = (behaviorWeights.avoidWalls != 0.0) ? 
			new AvoidWalls(kb, oiRaw, senses, seekInfo) : null;
			
		PassBehavior passBehavior = ((behaviorWeights.pass != 0.0) &&
			PassBehavior.isNeeded(kb, oiRaw, seekInfo, senses, laneBehavior != null && laneBehavior.isInCounterFlow(), wait)) ?
				new PassBehavior() : null;
			
		Predicate<OccAgent> cond;
		if (oiRaw.oa.hasVehicle())
			cond = Filters.reject(sep.getInfluencingOccs());
		else {
			cond = sep.isSeparating() ? Predicates.alwaysFalse() : Predicates.alwaysTrue();
		}
		// Put the separation move direction right after the preferred direction
		if ((dirs[0] != null) &&
			(sep.isSeparating()) && (sep.getMoveVec().lengthSquared() > 0))
		{
			Vector3d[] ndirs = new Vector3d[dirs.length + 1];
			ndirs[0] = dirs[0];
			ndirs[1] = sep.getMoveVec();
			Util3D.safeNormalize(ndirs[1], 1.E-9);
			for (int j = 1; j < dirs.length; ++j)
				ndirs[j + 1] = dirs[j];
			dirs = ndirs;
		}
		
		// Reset the dirs to be the whole range that we need to consider
		List<Vector3d> cDirs = addVehicleDirs(kb, oiRaw, Arrays.asList(dirs), laneBehavior != null && laneBehavior.isInCounterFlow());
		
		dirs = theUtil.toArray(cDirs, Vector3d.class);
		Vector3d preferredDir = dirs[0];	
		
		boolean allowCrossAvoid = oiRaw.oa.hasVehicle() ? oiRaw.oa.getVehicle().getFreePass() : false;
		CostAccum accum  = new CostAccum(oiRaw, preferredDir);
		Vector3d bestDir = null;
		
		// Avoidance costs for every direction are computed before the main loop so the dominance
		// floor can be applied to all of them first.
		double[][] avoidOccData = new double[dirs.length][];
		
		@SuppressWarnings("unchecked")
		List<OccAgent>[] precalcHighCostOccs = new List[dirs.length]; 
		if (avoidOccs != null)
		{
			// Split the candidate directions to either side of the preferred direction and
			// record the highest cost of occupants crossing on each side
			List<Integer> higherCross = new ArrayList<>();
			List<Integer> lowerCross = new ArrayList<>();
			double[] dominant = {0,0};
			for (int i = 0; i < dirs.length; ++i)
			{
				Vector3d dir = dirs[i];
				List<OccAgent> costlyOccs = new ArrayList<>();
				precalcHighCostOccs[i] = costlyOccs;
				if (dir != null)
				{
					Vector3d nudgeDir = AvoidWalls.adjustDir(kb, oiRaw.oa, senses, dir);
					// For sliding curve contacts (wall slider)
					if (!nudgeDir.epsilonEquals(dir, 1.E-6) && 
						((nudgeDir.lengthSquared() == 0.0) || ((noFleeSeek != null) &&
						!noFleeSeek.isDirectionAllowed(kb, oiRaw.oa, preferredDir, nudgeDir))))
					{
						// A rejected direction leaves avoidOccData[i] null and joins neither side
						// list, so topUp never touches it.
						continue;
					}
					else
					{
						dir = nudgeDir;
					}

				}
				final OccInfo oiRawLocal = oiRaw;
				avoidOccData[i] = avoidOccs.getCost(kb, oiRawLocal, senses, seekInfo,
					dir, cond, sep.getSepDist(), costlyOccs::add);
				
				// First divide all occupants
				if (dirs[0] != null)
				{
					if (!costlyOccs.isEmpty() && seekInfo.seekDir != null)
					{
						boolean crossing = costlyOccs.stream()
								.anyMatch(ooi -> senses.getFlow(kb, oiRawLocal.oa, seekInfo, ooi, Senses.getSeekDir(ooi)) == Senses$Flow.CROSS);
						if (crossing)
						{
							// Use the first occupant with a crossing flow
							int pos = -1;
							for (OccAgent ooi : costlyOccs)
							{
								Vector3d vel = InvSteerUtil.getCollisionVel(ooi);
								// The side of a crossing occupant is the sign of the z of
								// cross(preferred, velocity). The first occupant with a non-zero
								// side decides, and a positive sign maps to index 0.
								int posOrNeg = theUtil.compare(
									Util3D.cross(dirs[0], vel).dot(GeomConstants.VEC3D_ZPOS), 0.0, 1.E-6);
								if (posOrNeg != 0)
								{
									pos = posOrNeg > 0 ? 0 : 1;
									break;
								}
							}
							// dominant[] keeps the highest avoidance cost seen per side, over all
							// candidate directions.
							if (pos != -1 && avoidOccData[i][0] > dominant[pos])
								dominant[pos] = avoidOccData[i][0];
						}
					}
					
					
					if (i != 0) // Don't do a dot product for preferred direction
					{
						if (dir == null)
							continue; // The null direction is neither up nor down
						Vector3d pref = dirs[0];
						// Get the sign of the cross product
						double crossZ = Util3D.cross(pref, dir).dot(GeomConstants.VEC3D_ZPOS);
						// Only a clearly positive z counts as higher. Collinear and opposite
						// directions fall into the lower list.
						if (theUtil.gt0(crossZ, 1.E-6)) {
							higherCross.add(i);
						}
						else {
							lowerCross.add(i);
						}
					}
				}
			}
			
			// Raise the occupant avoidance cost of the directions in each list
			BiConsumer<Double, List<Integer>> topUp = (val, list) -> {

				if (val == 0 || list.isEmpty())
					return;
						
				// Each listed direction gets at least the dominant cost scaled by
				// IGNORE_IF_DOMINANT, and costs are only ever raised. For example, dominant 0.8
				// with factor 0.5 gives a floor of 0.4, so 0.3 becomes 0.4 and 0.6 is unchanged.
				double dval = val * AvoidOccs.IGNORE_IF_DOMINANT;
				
				for (int inum : list)
				{
					double[] costs = avoidOccData[inum];
					if (dval > costs[0])
						costs[0] = dval;
				}
			};
			
			// Lower cross ignores the higher cross (e.g. an occ on the right when the dir is left)
			topUp.accept(dominant[1], lowerCross);
			topUp.accept(dominant[0], higherCross);
		}
		
		for (int j = 0; j < dirs.length; ++j)
		{
			Vector3d krdDir = dirs[j];
			
			// Add up all the costs of all the different needs that this dude has.
			
			// Normalize the dir according to wall sliding information.
			if (krdDir != null) 
			{
				Vector3d careWallSlideDir = AvoidWalls.adjustDir(kb, oiRaw.oa, senses, krdDir);
				// For sliding curve contacts (wall slider)
				if (!careWallSlideDir.epsilonEquals(krdDir, 1.E-6) && 
					((careWallSlideDir.lengthSquared() == 0.0) || ((noFleeSeek != null) &&
					!noFleeSeek.isDirectionAllowed(kb, oiRaw.oa, preferredDir, careWallSlideDir))))
				{
					// Uses the same rejection rule as the original search but records no high-cost
					// wall, and stuckOnWall is always false.
					continue;
				}
				krdDir = careWallSlideDir;
			}

			final OccInfo oiRawLocal = oiRaw;
			
			accum.newDir(oiRawLocal, krdDir, j == 0);
			Consumer<OccAgent> cb = accum.getHighCostOccConsumer();

			// In this search occupant avoidance is scored first, and the precomputed high-cost
			// occupants are only replayed into the consumer.
			if (avoidOccs != null)
			{
				double[] costs = avoidOccData[j];
				List<OccAgent> highCosts = precalcHighCostOccs[j];
				
				if (cb != null)
					highCosts.forEach(cb);
						
				if (costs != null)
				{
					if (!accum.add(Behavior.AVOIDOCCS, behaviorWeights.avoidOccs, costs))
						continue;
				}
			}
			
			if (noFleeSeek != null) {
				double[] costr = noFleeSeek.getCost(kb, oiRawLocal, senses, seekInfo,
					preferredDir, krdDir);
				if (!accum.add(Behavior.SEEK, behaviorWeights.seek, costr))
					continue;
			}
	
			if (sepSeep != null)
			{
				double[] costrs = sepSeep.getCost(kb, oiRawLocal, senses, seekInfo, krdDir, wait, cb);
				if (!accum.add(Behavior.SEEKSEP, behaviorWeights.seekSep, costrs))
					continue;
			}
				
			
			if (seekSep != null)
			{
				double[] costrs = seekSep.getCost(kb, oiRawLocal, senses, seekInfo, krdDir, false);
				if (!accum.add(Behavior.SEEKWALLSEP, behaviorWeights.seekWallSep, costrs))
					continue;
			}
			
			if (passBehavior != null)
			{
				double[] costr = passBehavior.getCost(kb, oiRawLocal, senses, seekInfo, krdDir, cb);
				if (!accum.add(Behavior.PASS, behaviorWeights.pass, costr))
					continue;
			}
							
			if (sep.isSeparating())
			{
				// Separation
				double[] cost = sep.getCost(kb, oiRawLocal, senses, seekInfo,
					krdDir, cb);
				if (!accum.add(Behavior.SEP, 1.0, cost))
					continue;
			}
			
			if (avoidWalls != null)
			{
				double[] costr = avoidWalls.getCost(kb, oiRawLocal, senses, seekInfo,
					sep.isSeparating(), krdDir, j == 0);
				
				if ((!accum.add(Behavior.AVOIDWALLS, behaviorWeights.avoidWalls, costr)
					|| (costr[0] >= 1.0f) && !allowCrossAvoid)
					&& !oiRaw.oa.hasVehicle())
					continue;
			}
			
			if (laneBehavior != null)
			{
				double[] laneCost = laneBehavior.getCost(kb, oiRawLocal, senses, seekInfo, krdDir);
				if (laneCost != null) 
				{
					isLaneLeader = laneBehavior.isLaneLeader();
					if (accum.navMeshData != null)
						kb.getProps().setDbg(oiRaw.oa.getOcc(), "LANE_BEHAVIOR", laneBehavior);

					if (!accum.add(Behavior.LANEBEHAVIOR, behaviorWeights.laneBehavior, laneCost))
						continue;
				}
			}
			
			
			if (cornerBehavior != null)
			{
				double[] costr = cornerBehavior.getCost(krdDir, oiRawLocal, seekInfo,
					!sep.isSeparating(), sep.getSepDist(),
					preferredDir);
				if (costr != null) 
				{
					if (!accum.add(Behavior.CORNERBEHAVIOR, behaviorWeights.cornerBehavior, costr))
						continue;
				}
			}
			
			
			boolean firstAbort = false;
			// Other enabled cost functions
			for (ICostCalc oCalc : d_additionalCalcs)
			{
				double[] costs = oCalc.getCost(kb, oiRawLocal.oa, senses, seekInfo,
					krdDir);
				if (!accum.add(Behavior.ADDITIONAL, 1.0, costs))
				{
					firstAbort = true;
					break;
				}
			}
			
			if (firstAbort)
				continue;
			
			accum.record(j);
			bestDir = krdDir;

			if (accum.dirCost <= LOWCOST_THRESHHOLD)
				break;
		}
		
		accum.finalizeData(kb);
		
		kb.getProps().setDbgFunc(oiRaw.oa.getOcc(), "COUNTERFLOWING", 
			() -> laneBehavior != null && laneBehavior.isInCounterFlow() ? (laneBehavior.isLaneLeader() ? 2 : 1) : 0);
		
		if (bestDir == null)
		{
			bestDir = new Vector3d(0, 0, 0);
		}
		
		Collection<OccAgent> bestHCOccs = accum.bestHCOccs;
		double squeeze = shouldSqueeze(kb, oiRaw, senses, seekInfo, preferredDir, sep, bestHCOccs) ?
			oiRaw.oa.getOcc().minSqueezeFactor : 1;
				
		// If we are separating and have no speed we need to include those occs
		if (sep.isSeparating())
		{
			// If we have negative cost, or the speed is zero then we need to include those occs.
			// They will penalize us if they are near in a future evaluation
			if (preferredDir != null && ((theUtil.lt0(bestDir.dot(preferredDir), 1.E-9)) || (accum.bestTravelSpeed == 0)))
			{
				// don't modify the returned value from getInfluencingOccs !!!
				bestHCOccs = new ListSet<>(bestHCOccs);
				bestHCOccs.addAll(sep.getInfluencingOccs());
			}
		}
		
		InvSteerMeta meta = new InvSteerMeta(0, 0, null, null,
			new InvSteerMeta$Memento(sep.isSeparating()), 
			oiRaw.tightGeometry, Double.NaN, isLaneLeader);
		return new Dir(bestDir, 
			accum.bestTravelSpeed,
			oiRaw.priority, squeeze, theUtil.toArray(bestHCOccs, OccAgent.class), false, oiRaw.collisionFilter, meta,
			avoidWalls != null ? avoidWalls.getGoalOrient(bestDir) : bestDir);
	}
	
	
	/**
	 * 
	 * @param kb 
	 * @param oiRaw
	 * @param dirs
	 * @param counterflow If true, the reversed facing direction may be added for vehicles
	 */
	private List<Vector3d> addVehicleDirs(KB kb, OccInfo oiRaw, List<Vector3d> dirs, boolean counterflow)
	{
		List<Vector3d> ldirs;
		if (oiRaw.oa.hasVehicle())
		{
			// The reverse of the facing direction is added only in counterflow and only before 2.5
			// s of being stuck.
			boolean useVehicleBack = counterflow && !oiRaw.oa.getVehicle().isStuckForAtLeast(kb, 2.5);
			
			ldirs = new ArrayList<Vector3d>(dirs.size() + 1);
			if (useVehicleBack)
			{
				ldirs.addAll(dirs);
				
				Vector3d dirBackward = new Vector3d(oiRaw.oa.getDirFacing());
				dirBackward.negate();
				
				ldirs.add(dirBackward);
			}
			else
			{
				ldirs = dirs;
			}
		}
		else
		{
			ldirs = dirs;
		}
		
		return ldirs;
	}

	private static Vector3d[] addDirs(OccInfo oi, SeekInfo seekInfo,
		int poweredModifiedCosts, Vector3d[] dirs, Collection<Vector3d> addDirs)
	{
		if (addDirs.isEmpty())
			return dirs;
		
		
		// The first directions keep their place, the rest are sorted together with the added ones
		List<Vector3d> cDirs = new ArrayList<Vector3d>(dirs.length + addDirs.size());
		// The first poweredModifiedCosts entries keep their order. The rest are merged with the
		// added directions.
		cDirs.addAll(Arrays.asList(dirs).subList(poweredModifiedCosts, dirs.length));
		cDirs.addAll(addDirs);
		
		if (seekInfo.seeking)
		{
			// While seeking, directions sort ascending by 2D dot with the seek direction, with
			// nulls first. Dots 0.9, -0.2, 0.5 become -0.2, 0.5, 0.9.
			Collections.sort(cDirs, (vel1, vel2) -> {
				if (vel1 == null && vel2 == null) return 0;
				if (vel1 == null) return -1;
				if (vel2 == null) return 1;
				
				double dot1 = Util.dot2d(vel1, seekInfo.seekDir);
				double dot2 = Util.dot2d(vel2, seekInfo.seekDir);
				
				return Double.compare(dot1, dot2);
			});
		}
		cDirs.addAll(0, Arrays.asList(dirs).subList(0, poweredModifiedCosts));
		return theUtil.toArray(cDirs, Vector3d.class);
	}
	
	/**
	 * Returns true if the agent should squeeze through objects to get through them
	 * @param kb 
	 * @param oiRaw
	 * @param senses
	 * @param seekInfo
	 * @param bestDir
	 * @param sep
	 * @param collData
	 * @return
	 */
	private static boolean shouldSqueeze(KB kb, OccInfo oiRaw, 
			Senses senses, SeekInfo seekInfo, Vector3d bestDir,
			IdleSeparation sep,
			Collection<OccAgent> collData)
	{
		// A locally highest priority always squeezes, before any neighbours are inspected.
		if (OccPriority.isLocallyHighest(oiRaw.priority))
			return true;
		
		boolean waiting = oiRaw.oa.isWaiting(kb);
		
		for (Collection<OccAgent> ooids : Arrays.asList(sep.getInfluencingOccs(), collData))
		{
			for (OccAgent oi : ooids)
			{
				// If we do have a lower priority we should squeeze through
				int lowClear = InvSteerUtil.compare(kb, oiRaw, oi);
				
				// Any influencing or high-cost occupant that compare() ranks positively is enough
				// to squeeze.
				if (lowClear > 0)
				{
					return true;
				}
			}
		}
		
		// We do this logic only if we aren't waiting and there is a seek direction
		if (!waiting && !(seekInfo.seekDir == null) && (bestDir != null))
		{
			int flowCount = 0;
			int crossCount = 0;
			boolean hasFlow = false; // Any is FLOW or MERGE
			for (Collection<OccAgent> ooids : Arrays.asList(sep.getInfluencingOccs(), collData))
			{
				flowCount += ooids.size();
				for (OccAgent oi : ooids)
				{
					// Waiting occupants we do not yield to are skipped, as are occupants
					// InvSteerUtil.compare does not rank equal.
					if ((oi.isWaiting(kb) && !InvSteerUtil.getYieldToIdler(kb, oiRaw.oa, oi))
						|| (InvSteerUtil.compare(kb, oiRaw, oi) != 0))
						continue;
					
					Senses$Flow flow = getFlow(kb, oiRaw, senses, seekInfo, oi);
					
					switch (flow)
					{
					case FLOW:
					case MERGE:
						hasFlow = true;
						break;
						
					case COUNTER:
						return true;
						
					case CROSS:
						++crossCount;
						break;
						
					case OBSTRUCT:
						return true;
					}
				}
			}
			
			// This point is reached with no COUNTER or OBSTRUCT. flowCount includes occupants that
			// were skipped above, so 3 neighbours with 1 crossing and 2 skipped gives 3 != 1 and
			// squeezes. Any FLOW or MERGE prevents squeezing.
			return !hasFlow && (flowCount != 0) && (flowCount != crossCount);
		}
		else
		{
			// With no seek direction, or while waiting, any occupant that is not idle and not
			// yielded to causes a squeeze.
			for (Collection<OccAgent> ooids : Arrays.asList(sep.getInfluencingOccs(), collData))
			{
				for (OccAgent oi : ooids)
				{
					// Don't squeeze for idlers.
					if (oi.isWaiting(kb) || InvSteerUtil.getYieldToIdler(kb, oi, oiRaw.oa))
						continue;
					
					return true;
				}
			}
		}
		return false;
	}
	
	private static Senses$Flow getFlow(KB kb, OccInfo oiRaw, Senses senses, SeekInfo seekInfo, OccAgent oi)
	{
		// A waiting occupant always counts as OBSTRUCT, and OBSTRUCT makes shouldSqueeze return
		// true.
		if (oi.isWaiting(kb))
			return Senses$Flow.OBSTRUCT;
		Vector3d vel = Senses.getSeekDir(oi);
		return senses.getFlow(kb, oiRaw.oa, seekInfo, oi, vel);
	}
}
