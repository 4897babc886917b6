/*
 * Creates occupants over time for one source: each update asks the flow rate how many to release,
 * then picks a profile, a behavior and an optional group for each one, chooses a spawn point and
 * has the KB build the agent. Spawn geometry is built on first use: a door component is sampled
 * through its door geometry, a non-door component uses its mesh triangles, and a bare region uses
 * mesh triangles clipped to its bounds, or clipped line segments when the bounds have no area.
 * Triangles and segments are weighted by area or length and stored as cumulative probabilities, so
 * one uniform draw picks one by binary search. When the initial orientation curve is an AutoCurve,
 * released agents are queued and, after a delay, their seek directions are averaged into an
 * orientation that later occupants face. Separate seeded random streams keep the group, profile,
 * behavior, occupant seed and geometry draws from shifting one another.
 */
package inferno.sim.occsource;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.DoorGeom;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IProgressNote;
import inferno.sim.BehaviorSim;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim$IShapeGen;
import inferno.sim.path.EdgeFilters;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.stat.AutoCurve;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.theUtil;
import inferno.sim.OccProfileSim$IOccProp;

/**
 * A source that creates new occupants over time, based on its flow rate.
 */

public class OccSource implements Serializable
{
	static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(OccSource.class.getName());
	
	/** Amount of delay after agent creation before taking its seek direction into consideration for auto
	 * orientation. */
	private static final double AUTO_ORIENT_DELAY = theUtil.getSystemDouble("OccSource.autoOrientDelay", 0.5);
	
	private final String d_name;
	private final ANode d_component;
	private final AABox d_bounds;
	private final long d_seed;
	private final IOccSourceFlowrate d_flowrate;
	private final IUrn<OccProfileSim> d_profUrn;
	private final IUrn<BehaviorSim> d_behaviorUrn;
	private final IUrn<OccGroupType> d_groupUrn;
	private final KB d_kb;
	private final boolean d_enforceFlowrate;
	private final double d_finishTime;
	private final double d_minGeomRadius;
	private final double d_maxGeomRadius;
	/**
	 * Minimum and maximum velocity as {min, max}, in the profile speed unit.
	 */
	private final double[] d_velRange;
	/**
	 * Explicit spawn points, indexed by the number of release attempts so far; a null entry means
	 * that attempt samples the source geometry instead.
	 */
	private final List<Point3d> d_spawnLocations;
	private final NameGenerator d_nameGenerator;
	private final Random d_groupRand;
	private final Random d_profileRand;
	private final Random d_behaviorRand;
	private final Random d_occSeedRand;
	private final Random d_geomRand;
	private final boolean d_emitAtMaxVel;
	private final ICurve d_initialOrient;
	/**
	 * Counts release attempts, including failed ones, so each attempt uses the next explicit spawn
	 * point.
	 */
	private int d_numReleasedOccs = 0;
	
	/** Set by update() when none of the occupants of the last release could be placed. Cleared when the flow rate
	 * is not flowing. */
	private boolean d_stuck = false;
	
	/**
	 * Built lazily by initGeom(); null until a location is first sampled, and after
	 * finalizeChoices() each size holds a cumulative probability.
	 */
	private GeomChoice[] d_tris;
	private GeomChoice[] d_lineSegments;
	/**
	 * Group being filled across releases and updates; cleared once it reports ready, so the next
	 * release draws a new group type.
	 */
	private OccGroup d_groupToRelease;
	
	/** Ids of occupants that need auto orientation, each with the future time at which they should be considered
	 * for deduction of orientation. */
	private Deque<Pair<Double, Integer>> d_autoOrientOccs = new ArrayDeque<>();
	
	/** Will be non-null to indicate that we have determined an auto orientation vector. */
	private Vector3d d_autoOrient = null;
	
	/**
	 * Fields must be assigned in this order: findFinishTime() needs d_kb, and the radius and
	 * velocity ranges read the profile, behavior and group urns through getProfiles().
	 */
	public OccSource(KB kb, String name, AABox bounds, IOccSourceFlowrate flowrate, IUrn<OccProfileSim> profUrn,
		IUrn<BehaviorSim> behaviorUrn, long seed, boolean enforceFlowrate, ICurve initialOrient, boolean emitAtMaxVel,
		ANode component, IUrn<OccGroupType> groupUrn, List<Point3d> spawnLocations)
	{
		d_name = name;
		d_bounds = bounds;
		d_flowrate = flowrate;
		d_profUrn = profUrn;
		d_seed = seed;
		d_behaviorUrn = behaviorUrn;
		d_groupUrn = groupUrn;
		d_enforceFlowrate = enforceFlowrate;
		d_emitAtMaxVel = emitAtMaxVel;
		d_initialOrient = initialOrient;
		d_component = component;
		d_spawnLocations = spawnLocations;
		if(component != null)
			component.addOccSource(this);
		d_kb = kb;

		d_finishTime = findFinishTime();
		double[] radii = findMinMaxGeomRadii();
		d_minGeomRadius = radii[0];
		d_maxGeomRadius = radii[1];
		d_velRange = findMinMaxVel();
		
		// Each stream is seeded from d_seed combined with its own constant, so extra draws of one
		// kind leave the sequences of the others unchanged.
		d_groupRand = new Random(d_seed ^ 0x45af38effL);
		d_profileRand = new Random(d_seed ^ 0xaf932845fL);
		d_behaviorRand = new Random(d_seed ^ 0x478932L);
		d_occSeedRand = new Random(d_seed ^ 0xeb8329328aL);
		d_geomRand = new Random(d_seed ^ 0x57682a328fbL);
		
		// The name suffix width is the digit count of the most occupants the flow rate could
		// release by the maximum sim time; for example, 250 gives a width of 3.
		int maxCount = d_flowrate.getMaxCount(kb.getParams().max_time);
		d_nameGenerator = new NameGenerator(d_name + "_", String.valueOf(maxCount).length(), false);
	}
	
	public String getName() {return d_name;}
	public AABox getBounds() {return d_bounds;}

	public void update(Engine engine, double simTimeSeconds)
	{
		// The KB's current time drives the finish and auto-orient checks, while the passed-in time
		// goes only to the flow rate.
		double simTime = engine.getKB().getCurrentSimTime();
		
		// Once past the finish time, finish() runs on every update; repeating it has no further
		// effect because it clears both the pending group and the queue.
		if(isFinished(simTime))
		{
			finish();
			return;
		}
		
		updateAutoOrient(simTime);
		
		int releaseCount = d_flowrate.releaseOccs(d_kb, simTimeSeconds);
		
		if(releaseCount > 0)
		{
			/* Generate group for occupants if needed. */
			if(d_groupToRelease == null)
			{
				// A group type is drawn only when none is pending, so one group can gather
				// occupants over several releases until it reports ready.
				OccGroupType groupType = d_groupUrn.getValue(d_groupRand);
				
				// A null or no-group type leaves this batch ungrouped, and a new draw is made on
				// the next release.
				if(groupType == null || groupType.isNoGroupType)
					;
				else
					d_groupToRelease = groupType.createEmptyGroup(engine.getKB());
			}
			
			// The flag starts true and is ANDed with each failure, so it stays true only if every
			// occupant in this batch failed; for example, if the first of three fails and the
			// second succeeds, it ends false.
			d_stuck = true;
			for(int i=0; i < releaseCount ; i++)
			{
				OccAgent newAgent = releaseOccupant(engine);
				if(newAgent != null && isAutoOrient())
				{
					// Agents are rechecked for a seek direction only after the delay, giving them
					// time to pick a direction before they are sampled.
					d_autoOrientOccs.addLast(new Pair<>(simTime + AUTO_ORIENT_DELAY, newAgent.getId()));
				}
				d_stuck &= (newAgent == null);
				
				// Counted even when placement failed, so the spawn point index still moves on.
				d_numReleasedOccs++;

				if(d_groupToRelease != null && d_groupToRelease.isReady())
					d_groupToRelease = null;
			}
		}
		else
		{
			/* Clear the stuck flag when the flow rate is not flowing. */
			if(!d_flowrate.isFlowing(d_kb))
				d_stuck = false;
		}
	}

	/**
	 * Updates the auto orientation vector based on current simulation time.
	 */
	private void updateAutoOrient(double simTime)
	{
		// Entries are appended with the current time plus a fixed delay, so the loop below takes
		// entries only from the front, and only while the front entry is due (within 1e-9).
		if(d_autoOrientOccs.isEmpty() || !isAutoOrient())
			return;
		
		/* Make list of agents to check for a seek direction. */
		List<OccAgent> agents = new ArrayList<>();
		while(!d_autoOrientOccs.isEmpty() && theUtil.le(d_autoOrientOccs.peekFirst().v1, simTime, 1e-9))
		{
			int agentId = d_autoOrientOccs.removeFirst().v2;
			OccAgent agent = d_kb.getAgent(agentId);
			if(agent == null || agent.isDone())
				continue;
			// A waiting agent has no useful seek direction yet, so it is queued again with a fresh
			// delay instead of being dropped.
			if(agent.isWaiting(d_kb))
			{
				/* If this agent is waiting, give it an extra delay cycle. */
				d_autoOrientOccs.addLast(new Pair<>(simTime + AUTO_ORIENT_DELAY, agent.getId()));
				continue;
			}
			agents.add(agent);
		}
		
		if(agents.isEmpty())
			return;
		
		Vector3d setOrient = null;
		Vector3d avgOrient = new Vector3d();
		double avgOrientCount = 0;
		
		/* Search list of agents for a valid seek direction. */
		for(OccAgent agent : agents)
		{
			// Zero-length seek directions are skipped. Unnormalized vectors weigh by length:
			// (2,0,0) and (0,1,0) average to (1,0.5,0) before normalizing.
			Vector3d seekDir = agent.getSeekDir();
			if(seekDir.lengthSquared() == 0)
				continue;
			
			/* Seek directions are averaged as they are, without normalizing each of them first. */
			avgOrient.add(seekDir);
			avgOrientCount++;
			
			// The first nonzero direction is kept as a fallback for when the average cancels out;
			// for example, (1,0,0) and (-1,0,0) average to zero, so (1,0,0) is used.
			if(setOrient == null)
				setOrient = seekDir;
		}
		
		if(avgOrientCount == 0)
			return;
		
		avgOrient.scale(1.0 / avgOrientCount);
		double dirLen = Util3D.safeNormalize(avgOrient, 1e-9);
		
		// Each batch of due agents replaces the previous auto orientation rather than being
		// blended into it.
		if(dirLen != 0)
			d_autoOrient = avgOrient;
		else
			d_autoOrient = setOrient;
	}

	/**
	 * Marks a partly filled group ready so it does not wait for members that will never be
	 * released, and drops pending auto-orient checks.
	 */
	private void finish()
	{
		if(d_groupToRelease != null)
		{
			d_groupToRelease.setIsReady(true);
			d_groupToRelease = null;
		}
		
		d_autoOrientOccs.clear();
	}

	private OccAgent releaseOccupant(Engine engine)
	{
		// The occupant seed is drawn first, so each attempt uses up exactly one value from this
		// stream whether or not it succeeds.
		long occSeed = d_occSeedRand.nextLong();
		OccProfileSim profileSim;
		BehaviorSim behaviorSim;
		
		// A group member takes the group's next profile, or one from the urn if the group has
		// none. Its behavior is copied from the first initial or existing member, so the urn is
		// used only for a group's first occupant.
		if(d_groupToRelease != null)
		{
			profileSim = d_groupToRelease.getNextProfile(d_profileRand);
			if(profileSim == null)
				profileSim = d_profUrn.getValue(d_profileRand);
				
			if(d_groupToRelease.getInitOccs() != null && !d_groupToRelease.getInitOccs().isEmpty())
				behaviorSim = d_groupToRelease.getInitOccs().get(0).behavior;
			else if(!d_groupToRelease.getMembers().isEmpty())
				behaviorSim = d_groupToRelease.getMembers().iterator().next().getOcc().behavior;
			else
				behaviorSim = d_behaviorUrn.getValue(d_behaviorRand);
		}
		else
		{
			profileSim = d_profUrn.getValue(d_profileRand);
			behaviorSim = d_behaviorUrn.getValue(d_behaviorRand);
		}
		
		String name = d_nameGenerator.generateName();
		Random rand = new Random();
		Pair<Point3d, ICurve> loc = null;
		// By default the first ten attempts sample random locations and the eleventh uses the
		// ideal location; an explicit spawn point reduces this to a single attempt.
		int tries = 11;
		Function<Occupant, OccAgent> toAgentFunc;
		Function<ICurve, Consumer<Occupant>> myApplyProfile;
		Predicate<Occupant> validator;
		
		// Candidates that overlapped only agents, each paired with the distance to the closest
		// overlapping agent; they are the fallback if every attempt is rejected.
		final List<Pair<Pair<Point3d, ICurve>, Double>> alternateClosestSpawns = new ArrayList<>();
		
		if(!d_enforceFlowrate)
		{
			/* Accept the occ if it is valid on its own. */
			validator = (Occupant occ) -> {
				return d_kb.isOccValid(occ, true, true);
			};
		}
		else
		{
			/* Set up a validator that aborts if this occ would intersect a linkage edge and otherwise rejects
			 * locations overlapping other agents, recording the distance to the closest overlapping agent as a
			 * fallback spawn choice. */
			validator = (Occupant occ) ->
			{
				// One-element arrays let the callback below update these values from inside the
				// lambda.
				final boolean[] foundEdge = new boolean[]{false};
				final OccAgent[] closestAgent = new OccAgent[]{null};
				final double[] closestAgentDist = new double[]{Double.POSITIVE_INFINITY};
				
				try
				{
					// The callback receives each object the occupant would intersect. Hitting a
					// WingedEdge ends the scan at once by throwing CancellationException, which is
					// caught just below.
					d_kb.testOccLocation(occ, true, true, o -> {
						if(o instanceof WingedEdge)
						{
							foundEdge[0] = true;
							throw new CancellationException();
						}
						OccAgent agent = (OccAgent) o;
						double dist = occ.loc.distance(agent.getPos());
						if(dist < closestAgentDist[0])
						{
							closestAgent[0] = agent;
							closestAgentDist[0] = dist;
						}
					});
				}
				catch(CancellationException e) {}
				
				// Accepted only if nothing was hit; a location that overlapped agents but no edge
				// is recorded as a fallback candidate.
				boolean ok = !(foundEdge[0] || closestAgent[0] != null);
				if(!foundEdge[0] && closestAgent[0] != null)
					alternateClosestSpawns.add(
						new Pair<>(new Pair<>(occ.loc, toInitOrient(occ.orient)), closestAgentDist[0]));
				return ok;
			};
		}
		
		/* Create the final agent from the occupant. */
		toAgentFunc = (Occupant occ) ->
		{
			OccAgent ag;
			
			// Agent creation on the KB is done while holding the engine's lock.
			synchronized(engine)
			{
				ag = d_kb.createAgent(occ, true);
			}
			
			// A null agent makes the whole release return null, and the attempt counts as failed.
			if(ag == null)
				return null;
			
			ag.init(d_kb, d_kb.getParams());
			engine.agentAdded(ag);
			d_nameGenerator.registerName(ag.getName());
			
			if(d_groupToRelease != null)
			{
			    // An initialized group takes the agent at once; otherwise the occupant is queued
			    // to join when the group initializes.
			    if(d_groupToRelease.isInitialized())
			        d_groupToRelease.joinInstantly(engine.getKB(), ag);
				else
					d_groupToRelease.addOccOnInit(ag.getOcc());
			}
			
			return ag;
		};
		
		// The explicit spawn point is used only while the attempt count is within the list; after
		// that, every attempt samples geometry.
		if(d_numReleasedOccs < d_spawnLocations.size())
		{
			Point3d sp = d_spawnLocations.get(d_numReleasedOccs);
			if(sp == null)
				loc = null;
			else
				loc = new Pair<>(sp, getInitOrient((Vector3d) null, sp));
		}
		else
			loc = null;
		
		if(loc != null)
		{
			// An explicit spawn point gets one attempt. With flow rate enforcement it also skips
			// the overlap and edge checks, while without enforcement the plain validity check
			// still applies.
			tries = 1;
			
			/* If the spawn position overrides the default location choice logic, disable the flowrate validation
			 * for this occ. */  
			if(d_enforceFlowrate)
				validator = Predicates.alwaysTrue();
		}

		/* If an initial orient is given, re-roll the occ's orientation from it. */ 
		
		myApplyProfile = (ICurve initOrient) ->
		{
			return occ ->
			{
				if(initOrient != null)
				{
					OccProfileSim.PROP_INIT_ORIENT.applyToOcc.apply(
						rand, OccProfileSim.PROP_INIT_ORIENT, initOrient, occ, occ.orientSeed, d_kb);
				}
				if(d_emitAtMaxVel)
					occ.vel = Util3D.scale(occ.orient, occ.maxVel);
			};
		};
		
		for(int i=1; i <= tries; i++)
		{
			Pair<Point3d, ICurve> tryLoc;
			if(loc != null)
				tryLoc = loc; /* Created earlier. */
			else if(tries > 1 && i == tries)
				tryLoc = newIdealLoc();
			else
				tryLoc = newLoc();
			
			// A null location ends the attempts early. For example, a triangle source's eleventh
			// attempt gets null from newIdealLoc() and stops.
			if(tryLoc == null)
				break;

			Consumer<Occupant> applyProfile = myApplyProfile.apply(tryLoc.v2);
			Occupant occ = d_kb.createOcc(profileSim, behaviorSim, applyProfile, occSeed, tryLoc.v1, rand, name,
				validator);
			// A null occupant means the validator rejected the location, and the next attempt
			// runs.
			if(occ != null)
				return toAgentFunc.apply(occ);
		}
		
		/* Fall back to the overlapping location whose closest agent is farthest away, so long as it's not
		 * intersecting a linkage edge. */
		if(!alternateClosestSpawns.isEmpty())
		{
			// Picks the candidate whose nearest overlapping agent is farthest away; for example,
			// with distances 0.2 and 0.4 the 0.4 candidate is used.
			Pair<Point3d, ICurve> alt =
				alternateClosestSpawns.stream().max((p1, p2) -> Double.compare(p1.v2, p2.v2)).get().v1;

			Consumer<Occupant> applyProfile = myApplyProfile.apply(alt.v2);
			// Created with an always-true validator, so the occupant is placed even though it
			// overlaps another agent.
			Occupant occ = d_kb.createOcc(profileSim, behaviorSim, applyProfile, occSeed, alt.v1, rand, name,
				Predicates.alwaysTrue());
			assert(occ != null);
			if(occ != null)
				return toAgentFunc.apply(occ);
		}
		
		return null;
	}

	private boolean isAutoOrient()
	{
		return d_initialOrient instanceof AutoCurve;
	}

	/*****************************************************************************/
	private double findFinishTime() {return d_flowrate.getEndTime(d_kb);} 
	
	/*****************************************************************************/
	private Pair<Point3d, ICurve> newIdealLoc()
	{
		// The ideal location is the midpoint of the door geometry, or the midpoint of the segment
		// that the cumulative value 0.5 falls in.
		initGeom();
		
		if(d_component != null && d_component.isDoor())
			return sampleDoorPoint(.5, d_component.isExitDoor() || isDangerousDoor(d_component));
		
		else if(d_tris.length > 0)
		{
			/* No ideal location is defined for triangle geometry. */
			return null;
		}
		else if(d_lineSegments.length > 0)
		{
			Point3d[] p = sampleLineSeg(0.5);
			assert(p != null);
			return sampleLineSegPoint(0.5, p[0], p[1]);
		}
		else
			return null;
	}
	
	private Pair<Point3d, ICurve> newLoc()
	{
		initGeom();
		
		Random rand = d_geomRand;
		
		// Door geometry is checked first, then triangles, then line segments; initGeom() fills at
		// most one of the last two.
		if(d_component != null && d_component.isDoor())
			return sampleDoorPoint(rand.nextDouble(), d_component.isExitDoor() || isDangerousDoor(d_component));
			
		else if(d_tris.length > 0)
		{
			Point3d[] v = sampleTri(rand.nextDouble());
			assert(v != null);
			return samplePointInTri(rand, v);
		}
		else if(d_lineSegments.length > 0)
		{
			Point3d[] p = sampleLineSeg(rand.nextDouble());
			assert(p != null);
			return sampleLineSegPoint(rand.nextDouble(), p[0], p[1]);
		}
		else
			return null;
	}
	
	private static boolean isDangerousDoor(ANode door)
	{
		for(WingedEdge ed : door.getDoorEdges())
		{
			// A door counts as dangerous if any one of its edges is.
			if(EdgeFilters.isDangerous(ed))
				return true;
		}
		
		return false;
	}

	/*****************************************************************************/
	public GeomChoice[] getTris() {return d_tris != null ? d_tris : new GeomChoice[0];}
	/**
	 * Returns an empty array until initGeom() has run.
	 */
	public GeomChoice[] getLineSegments() {return d_lineSegments != null ? d_lineSegments : new GeomChoice[0];}

	/*****************************************************************************/
	public Set<OccProfileSim> getAllProfiles() 
	{
		return getProfiles(true);
	}
	/**
	 * Without groups, a shallow request returns a read-only view of the urn's keys. Otherwise the
	 * result is a copy that also holds every group type's profile map keys and, when deep,
	 * profiles referenced by the behaviors; the visited set keeps each behavior from being walked
	 * twice.
	 */
	public Set<OccProfileSim> getProfiles(boolean deep) 
	{
		if(d_groupUrn == null && !deep)
			return Collections.unmodifiableSet(d_profUrn.getWeights().keySet());
		
		Set<OccProfileSim> profiles = new LinkedIdentityHashSet<>(d_profUrn.getWeights().keySet());
		
		if(d_groupUrn != null)
		{
			for(OccGroupType groupType : d_groupUrn.getWeights().keySet())
			{
				if(groupType.profileMap != null)
					profiles.addAll(groupType.profileMap.keySet());
			}
		}
		
		if(deep)
		{
			IdentityHashSet<BehaviorSim> visitedBehaviors = new IdentityHashSet<>();
			for(BehaviorSim behavior : getBehaviors())
				behavior.getReferencedProfiles(visitedBehaviors, profiles::add);
		}
		
		return profiles;
	}
	
	/**
	 * @return Radii taken from all widths of the shapes of the profiles used.
	 */
	public List<Double> getAllGeomAndOccRadii()
	{
		// The set drops repeated radii and keeps them in the order first seen; widths from both
		// settings of the flag are halved into radii.
		LinkedHashSet<Double> radii = new LinkedHashSet<>();
		
		getFutureProfileValues(OccProfileSim.PROP_SHAPE, shapeGen ->
		{
			shapeGen.getAllWidths(true, width -> radii.add(0.5 * width));
			shapeGen.getAllWidths(false, width -> radii.add(0.5 * width));
		});
		
		return new ArrayList<>(radii);
	}
	
	/**
	 * Visits the profiles this source can assign directly, including group profiles, then the
	 * profile values the behaviors may apply later, and passes each value to the parser.
	 */
	public <T> void getFutureProfileValues(OccProfileSim$IOccProp<T> prop, Consumer<? super T> propValParser)
	{
		/* Get values from profiles. */
		
		for(OccProfileSim profile : getProfiles(false))
		{
			T propVal = profile.getProp(prop);
			propValParser.accept(propVal);
		}
		
		/* Get values from future properties in behaviors. */
		
		IdentityHashSet<BehaviorSim> visitedBehaviors = new IdentityHashSet<>();
		for(BehaviorSim sim : getBehaviors())
			sim.getFutureProfileValues(visitedBehaviors, prop, propValParser);
	}
	
	
	/** Returns minimum and maximum effective occupant radius, from profiles both specific to this occ source as
	 * well as those that could be potentially applied to our occupants via behaviors. 
	 */
	private double[] findMinMaxGeomRadii()
	{
		// Widths are halved into radii; for example, a width range of 0.4 to 0.6 gives radii of
		// 0.2 to 0.3.
		return findMinMaxValue(OccProfileSim.PROP_SHAPE, (OccProfileSim$IShapeGen shapeGen) ->
		{
			double[] range = shapeGen.getWidthRange(true);
			range[0] *= 0.5;
			range[1] *= 0.5;
			return range;
		});
	}
	
	/** Returns minimum and maximum effective velocity, from profiles both specific to this occ source as well as
	 * those that could be potentially applied to our occupants via behaviors. 
	 */
	private double[] findMinMaxVel()
	{
		return findMinMaxValue(OccProfileSim.PROP_MAXVEL,
			(ICurve maxVelGen) -> new double[]{
				maxVelGen.getMin().get(OccProfileSim.SPEED_UNIT),
				maxVelGen.getMax().get(OccProfileSim.SPEED_UNIT)
			});
	}
	
	private <T> double[] findMinMaxValue(OccProfileSim$IOccProp<T> prop, Function<T, double[]> transform)
	{
		// Starts inverted at {MAX_VALUE, -MAX_VALUE}, so if no profile values are found the result
		// stays inverted.
		double[] range = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};
		getFutureProfileValues(prop, propVal -> {
			double[] rad = transform.apply(propVal);
			range[0] = Math.min(range[0], rad[0]);
			range[1] = Math.max(range[1], rad[1]);
		});
		return range;
	}
	
	/**
	 * Strictly greater, so releases still happen at exactly the finish time.
	 */
	public boolean isFinished(double simTime) {return simTime > d_finishTime;}
	
	public double getMinGeomRadius() {return d_minGeomRadius;}
	public double getMaxGeomRadius() {return d_maxGeomRadius;}
	public double getMinVel() {return d_velRange[0];}
	public double getMaxVel() {return d_velRange[1];}
	
	private static <T> Set<T> getUnique(IUrn<T> urn)
	{
		LinkedIdentityHashSet<T> set = new LinkedIdentityHashSet<>();
		urn.getUnique(set);
		return set;
	}
	
	/*****************************************************************************/
	public Set<OccProfileSim> getProfiles() {return getUnique(d_profUrn);}
	/**
	 * Returns each distinct behavior the urn can yield.
	 */
	public Set<BehaviorSim> getBehaviors() {return getUnique(d_behaviorUrn);}

	public double getFinishTime() {return d_finishTime;}

	public IOccSourceFlowrate getFlowrate() {return d_flowrate;}

	public List<Point3d> getSpawnLocations() {return d_spawnLocations;}

	public boolean isFlowing() {return d_flowrate.isFlowing(d_kb);}
	
	/*****************************************************************************/
	private Pair<Point3d, ICurve> sampleLineSegPoint(double u, Point3d p1, Point3d p2)
	{
		// The point lies at fraction u along p1 to p2, and its orientation is worked out from the
		// segment's direction.
		Point3d loc = Util3D.linesegPoint(p1, p2, u);
		return new Pair<>(loc, getInitOrient(Util3D.vector(p1, p2), loc));
	}
	private ICurve getInitOrient(WingedEdge sourceEdge, Point3d packedLoc)
	{
		return getInitOrient(sourceEdge != null ? Util3D.vector(sourceEdge.p1(), sourceEdge.p2()) : null, packedLoc);
	}
	/**
	 * Without auto orientation this returns the fixed curve. Before an auto orientation exists, it
	 * uses the edge normal or a uniform angle over 0 to 2π. Afterwards, the edge normal is flipped
	 * to face the auto orientation's side; a perpendicular (zero dot product) leaves it unchanged.
	 */
	private ICurve getInitOrient(Vector3d sourceEdgeDir, Point3d packedLoc)
	{
		if(!isAutoOrient())
			return d_initialOrient;
		
		if(d_autoOrient == null)
		{
			return sourceEdgeDir != null ? toInitOrient(getEdgeNormal(sourceEdgeDir)) :
				new UniformCurve(new UnitDouble(0, SI.RADIAN), new UnitDouble(2 * Math.PI, SI.RADIAN));
		}
		
		if(sourceEdgeDir != null)
		{
			/* Use closest edge normal, towards auto orient. */
			Vector3d edgeN = getEdgeNormal(sourceEdgeDir);
			double side = Math.signum(edgeN.dot(d_autoOrient));
			if(side != 0)
				edgeN.scale(side);
			return toInitOrient(edgeN);
		}
		else
			return toInitOrient(d_autoOrient);
	}
	/**
	 * Drops the z component, copying first so the caller's vector is left unchanged, then measures
	 * the angle from +X about +Z as a constant curve.
	 */
	private ICurve toInitOrient(Vector3d orient)
	{
		if(orient.z != 0)
		{
			orient = new Vector3d(orient);
			orient.z = 0;
		}
		double ang = Util3D.angle(GeomConstants.VEC3D_XPOS, orient, GeomConstants.VEC3D_ZPOS);
		return new ConstantCurve(new UnitDouble(ang, SI.RADIAN));
	}
	private static Vector3d getDoorNormal(WingedEdge edge)
	{
		return getEdgeNormal(Util3D.vector(edge.p1(), edge.p2()));
	}
	private static Vector3d getEdgeNormal(Vector3d sourceEdgeDir)
	{
		// Rotates the direction 90° counterclockwise in the XY plane and keeps z: (1,0,0) becomes
		// (0,1,0).
		Vector3d doorNorm = new Vector3d(-sourceEdgeDir.y, sourceEdgeDir.x, sourceEdgeDir.z);
		doorNorm.normalize();
		return doorNorm;
	}
	/** @param safeSide When true, the location and orientation are guaranteed to be on an edge's safe side
	 * if that edge has a safe side. */
	private Pair<Point3d, ICurve> sampleDoorPoint(double fraction, boolean safeSide)
	{
		DoorGeom doorGeom = d_component.getDoorGeom();
		assert(doorGeom != null);
		
		// The door geometry maps the fraction to a door edge index and a point on that edge.
		Pair<Integer, Point3d> triAndPoint = doorGeom.get(fraction);
		Point3d doorPoint = triAndPoint.v2;
		
		if(!safeSide)
		{
			/* Use the sampled door point with the orientation from its door edge. */
			WingedEdge firstEdge = doorGeom.edges.get(triAndPoint.v1);
			return new Pair<>(doorPoint, getInitOrient(firstEdge, doorPoint));
		}
		
		WingedEdge doorEdge = doorGeom.edges.get((int) triAndPoint.v1);
		
		Vector3d doorNorm = getDoorNormal(doorEdge);
		// A point 0.1 along the normal is used to test which side of the edge the offset leads to.
		doorNorm.scale(0.1);
		
		Point3d doorNormReferencePt = new Point3d(doorPoint);
		doorNormReferencePt.add(doorNorm);
		
		/* Make sure the door normal we use points the correct way as a reference point. */
		
		Tri destFloor = doorEdge.whichSide(doorNormReferencePt, 0) > 0 ? doorEdge.t1 : doorEdge.t2;
		
		/* Flip the offset if it doesn't lead to the safe side of the edge. */
		Optional<DoorDir> safeDir;
		// For an exit door, the safe side is the one opposite its exit direction.
		if(!d_component.isExitDoor())
			safeDir = doorEdge.getSafeDir();
		else
			safeDir = Optional.of(doorEdge.getExitDir().opposite());
		// The offset is flipped only when a safe direction is known and leads to a different
		// triangle; without one, the offset is kept as it is.
		if(safeDir.map(dir -> destFloor != doorEdge.getDestTri(dir)).orElse(false))
		{
			doorNormReferencePt = new Point3d(doorPoint);
			doorNorm.scale(-1);
			doorNormReferencePt.add(doorNorm);
		}
		
		// In this safe-side branch, auto orientation always faces along the final door normal,
		// whatever the current auto orientation is.
		ICurve orient = !isAutoOrient() ? d_initialOrient : toInitOrient(doorNorm);
		return new Pair<>(doorNormReferencePt, orient);
	}

	/*****************************************************************************/
	private void initGeom()
	{
		/* If we have triangles, use them. Only fall back to line segments if we have none to give us area  */
		initTris();
		// Line segments are built only when there are no triangles; a source with area always uses
		// triangles.
		if(d_lineSegments == null)
		{
			if(d_tris.length == 0)
				initLineSegments();
			else
				d_lineSegments = new GeomChoice[0]; 
		}
	}
	
	private static boolean isArea(AABox bounds)
	{
		// Only width and depth are checked, so a flat box with any height still counts as an area.
		return !theUtil.eq0(bounds.getWidth(), 1e-6) && !theUtil.eq0(bounds.getDepth(), 1e-6);
	}

	private void initTris()
	{
		if(d_tris != null)
			return;
		
		/* Ignore tris if we have a door source or a region without area. */
		if((d_component != null && d_component.isDoor()) || (d_component == null && !isArea(d_bounds)))
		{
			d_tris = new GeomChoice[0];
			return;	
		}
		
		if(d_component != null)
		{
			d_tris = new GeomChoice[d_component.getMesh().size()];
			int index = 0;
			for(Tri tr : d_component.getMesh())
			{
				d_tris[index++] = new GeomChoice(tr);
			}
		}
		else
		{
			d_tris = theUtil.toArray(getRegionTris(d_kb, d_bounds), GeomChoice.class);
		}
		
		// No triangles is reported but not fatal; sampling then moves on to line segments.
		if(d_tris.length == 0)
			d_kb.getParams().err.printf("[b9a8f] Could not generate triangles for occupant source%n");
		
		finalizeChoices(d_tris);
	}
	
	private void initLineSegments()
	{
		if(d_lineSegments != null)
			return;
		
		// Mirrors initTris(): segments are built only for door components or regions without area.
		if((d_component != null && !d_component.isDoor()) || (d_component == null && isArea(d_bounds)))
		{
			d_lineSegments = new GeomChoice[0];
			return;	
		}
				
		if(d_component != null)
		{
			d_lineSegments = new GeomChoice[d_component.getDoorEdges().size()];
			int i = 0;
			for(WingedEdge ring : d_component.getDoorEdges())
			{
				d_lineSegments[i++] = new GeomChoice(ring);
			}
		}
		else
		{
			d_lineSegments = theUtil.toArray(getRegionLineSegments(d_kb, d_bounds), GeomChoice.class);
		}

		if(d_lineSegments.length == 0)
			d_kb.getParams().err.printf("[a83f4] Could not generate line segments for occupant source%n");
		
		finalizeChoices(d_lineSegments);
	}
	
	/** Turns the choice sizes into normalized cumulative probabilities. */
	private static void finalizeChoices(GeomChoice[] choiceArray)
	{
		// For example, sizes 1 and 3 become cumulative values 0.25 and 1.0; an empty array is left
		// as it is.
		double totalSize = 0;
		for(GeomChoice choice : choiceArray)
			totalSize += choice.size;
		
		double invTotalSize = 1d / totalSize;
		double normalizedPrefixSum = 0;
		for(GeomChoice choice : choiceArray)
		{
			normalizedPrefixSum += choice.size * invTotalSize;
			choice.size = normalizedPrefixSum;
		}
	}

	private Point3d[] sampleTri(double f)
	{
		return sampleGeom(f, d_tris);
	}

	private Point3d[] sampleLineSeg(double f)
	{
		return sampleGeom(f, d_lineSegments);
	}

	private static Point3d[] sampleGeom(double f, GeomChoice[] choices)
	{
		if(choices.length == 0)
			return null;
		// A value not found gives the insertion point, which is the first choice whose cumulative
		// value is at or above f. With [0.25, 1.0], f = 0.1 picks index 0, f = 0.25 picks index 0
		// and f = 0.6 picks index 1.
		int index = Arrays.binarySearch(choices, new GeomChoice(f));
		if(index < 0)
			index = -1 - index;
		/* Rounding may leave the last cumulative probability slightly below 1. */
		if(index >= choices.length)
			index = choices.length - 1;
		return choices[index].geom;
	}

	private Pair<Point3d, ICurve> samplePointInTri(Random rand, Point3d[] tri) 
	{
		Point3d point = new Point3d();
		double r0 = rand.nextDouble(), r1 = rand.nextDouble(); 
		// Square-rooting r0 gives uniform sampling over the triangle's area. With r0 = 0.25 and r1
		// = 0.5, the weights are 0.5, 0.25 and 0.25, which add up to 1.
		double a0 = 1 - Math.sqrt(r0);
		double a1 = Math.sqrt(r0) * (1 - r1);
		double a2 = Math.sqrt(r0) * r1;
		point.set(a0*tri[0].x + a1*tri[1].x + a2*tri[2].x, a0*tri[0].y + a1*tri[1].y + a2*tri[2].y,
			a0*tri[0].z + a1*tri[1].z + a2*tri[2].z);
		return new Pair<>(point, getInitOrient((Vector3d) null, point));
	}
	
	/*****************************************************************************/
	private static void isectAABoxTris(AABox box, List<Tri> tris, Consumer<Face> facesOut)
	{
		// Box faces share this group id, so they can be told apart from the triangles added in
		// group 0.
		int[] sharedGroups = new int[]{10463731};
		try
		{
			/* Add the tris to the model, making sure at least one was added. */
			Model model = new Model();
			boolean anyPolygons = false;
			for(Tri tri : tris)
			{
				anyPolygons |= model.addPolygonFace(0, new Plane3d(tri.plane.x, tri.plane.y, tri.plane.z, tri.plane.w),
					new Point3d[]{tri.v[0].p, tri.v[1].p, tri.v[2].p});
			}
			
			// If no triangle could be added, or any box face fails to give a plane or to merge,
			// the method returns without output.
			if(anyPolygons == false)
				return;
			
			/* Add faces of box. */
			for(Point3d[] face : box.getFaces())
			{
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				if(plane == null)
					return;
				
				boolean merged = model.addPolygonFace(plane, new Point3d[][]{face}, sharedGroups,
					Collections.nCopies(4, sharedGroups), Collections.emptyList());
				if(!merged)
					return;
			}
			
			// Keeps each triangle-group face that has an interior point inside the box, which is
			// the part of the mesh within the bounds.
			for(Face face : model.getFaces(0))
			{
				Point3d pointIn = model.findPointInFace(face);
				if(pointIn != null && box.contains(pointIn, 1e-6))
					facesOut.accept(face);
			}
		}
		catch(CancellationException e) {throw e;}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	private static void isectAABoxFacesTri(AABox box, Tri tri, Consumer<Edge> edgesOut)
	{
		int[] sharedGroups = new int[]{10463731};
		try
		{
			/* Add the tri to the model, making sure it was added. */
			Model model = new Model();
			boolean anyPolygons = false;
			
			anyPolygons |= model.addPolygonFace(0, new Plane3d(tri.plane.x, tri.plane.y, tri.plane.z, tri.plane.w),
				new Point3d[]{tri.v[0].p, tri.v[1].p, tri.v[2].p});
			
			if(anyPolygons == false)
				return;
			
			/* Add faces of box. */
			anyPolygons = false;
			// Box faces that fail here are skipped rather than ending the method, but at least one
			// must be merged.
			for(Point3d[] face : box.getFaces())
			{
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
				anyPolygons |= plane != null && model.addPolygonFace(plane, new Point3d[][]{face},
					sharedGroups, Collections.nCopies(4, sharedGroups),
					Collections.emptyList());
			}
			if(anyPolygons == false)
				return;
			
			// Keeps edges of the box group that NmtUtil.testGroups accepts under a filter matching
			// any group other than the box's own.
			IntPredicate edgeFilter = (int g) -> g != sharedGroups[0]; 
			for(Edge e : model.getEdges(sharedGroups[0]))
			{
				if(NmtUtil.testGroups(e.groups, edgeFilter))
					edgesOut.accept(e);
			}
		}
		catch(CancellationException e) {throw e;}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	/*****************************************************************************/
	
	private static final Predicate<Tri> TRI_FILTER = (tri) ->
	{
		// Triangles that belong to an elevator level are left out of region geometry.
		return tri.node.getElevatorLevel() == null;
	};

	private static List<GeomChoice> getRegionTris(KB kb, AABox bounds)
	{
		if(!bounds.isValid())
			return Collections.emptyList();
		
		List<Tri> tris = kb.getMesh().findTris(new AABoxTest(bounds, 1e-6), TRI_FILTER);
		// Shared across all faces, so equal points become one vertex; triIndices holds indices in
		// flat groups of three.
		Map<Point3d, Integer> vertIndices = new LinkedHashMap<>();
		List<Integer> triIndices = new ArrayList<>();
		List<Face> faces = new ArrayList<>();
		isectAABoxTris(bounds, tris, faces::add);
		for(Face face : faces)
		{
			try
			{
				// A face that fails to triangulate is logged and skipped, and the rest of the
				// faces are still used.
				if(face.triangulate(Face.NO_REFINEMENT, vertIndices, triIndices) == false)
					LOGGER.log(Level.SEVERE, "[0xab98f] Couldn't triangulate part of occ source region");
			}
			catch(Throwable e)
			{
				TeciLogging.log(LOGGER, e);
			}
		}
		
		List<Point3d> vertices = new ArrayList<>(vertIndices.keySet());
		List<GeomChoice> geoms = new ArrayList<>();
		// The inner loop moves i forward three times per triangle, and each triangle's area
		// becomes its weight.
		for(int i=0; i < triIndices.size(); )
		{
			Point3d[] verts = new Point3d[3];
			for(int j=0; j < 3; j++)
				verts[j] = vertices.get(triIndices.get(i++));
			double triSize = Util3D.simplePolygonArea(Arrays.asList(verts));
			geoms.add(new GeomChoice(triSize, verts));
		}
		
		return geoms;
	}

	private static List<GeomChoice> getRegionLineSegments(KB kb, AABox bounds)
	{
		if(!bounds.isValid())
			return Collections.emptyList();
		
		List<Tri> tris = kb.getMesh().findTris(new AABoxTest(bounds, 1e-6), TRI_FILTER);
		List<GeomChoice> geoms = new ArrayList<>();
		for(Tri tri : tris)
		{
			List<Edge> edges = new ArrayList<>();
			isectAABoxFacesTri(bounds, tri, edges::add);
			for(Edge edge : edges)
				geoms.add(new GeomChoice(edge.v1.loc.distance(edge.v2.loc), edge.v1.loc, edge.v2.loc));
		}
		
		return geoms;
	}

	public IProgressNote getProgress(KB kb)
	{
		// A finished source always counts as progressing; otherwise it is stuck only if the last
		// batch placed nobody.
		if(isFinished(kb.getCurrentSimTime()))
			return IProgressNote.PROGRESSING;
		
		return d_stuck ? IProgressNote.NOT_PROGRESSING : IProgressNote.PROGRESSING;
	}

	public ANode getComponent() {return d_component;}
	
	public IUrn<OccProfileSim> getProfileUrn() {return d_profUrn;}
	public IUrn<BehaviorSim> getBehaviorUrn() {return d_behaviorUrn;}
	public boolean isEnforceFlowrate() {return d_enforceFlowrate;}
	public IUrn<OccGroupType> getGroupUrn() {return d_groupUrn;}
	public ICurve getInitialOrient() {return d_initialOrient;}
	public boolean getEmitAtMaxVel() {return d_emitAtMaxVel;}
	public long getSeed() {return d_seed;}

	/**
	 * An occupant source location choice record.
	 */
	public static class GeomChoice implements Serializable, Comparable<GeomChoice>
	{
		static final long serialVersionUID = 1L;
		
		/**
		 * Three points for a triangle or two for a segment; the varargs array is stored as given.
		 */
		public final Point3d[] geom;
		/** Size of the geometry; once finalized, the normalized cumulative probability up to and including this
		 * choice, in range [0, 1].*/
		public double size; 
		
		public GeomChoice(Tri tri)
		{
			// A mesh triangle is weighted by its area.
			this(tri.getArea(), tri.v[0].p, tri.v[1].p, tri.v[2].p);
		}
		
		public GeomChoice(WingedEdge ring)
		{
			// A door edge is weighted by its length.
			this(ring.base.n1.p.distance(ring.base.n2.p), ring.base.n1.p, ring.base.n2.p);
		}
		
		public GeomChoice(double size, Point3d... geom)
		{
			this.geom = geom;
			this.size = size;
		}
		
		@Override
		public int compareTo(GeomChoice o)
		{
			// Compares by size alone, which lets binary search find a cumulative probability.
			return Double.compare(size, o.size);
		}
	}
}
