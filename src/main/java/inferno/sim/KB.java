/*
 * Holds the full state of one occupant simulation run and the operations run against it. That
 * state covers geometry nodes and their door and stair subsets, occupants with their agents,
 * blockages, queues, attractors, tags, cameras, occupant sources and a time-keyed table of
 * scheduled engine operations. Setup code adds nodes, occupants, attractors and sources, then init
 * derives agents, node areas, tri flags, per-tri blockage lists, queuing doors and tag sets in a
 * fixed order. Changing the sim time through setCurrentSimTime draws a new time seed and clears
 * the cached peak velocity. Per-step updates (updateDynamicAttractors, updateDoors,
 * updateTrimmedMeshes, updateBaseQueues) change the shared collections in place.
 */
package inferno.sim;

import common.data.EscalatorPreference;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AppearanceMod;
import inferno.data2.AttractorLocator;
import inferno.data2.AttractorSim;
import inferno.data2.AttractorSim.InfluenceFrom;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IOccDbgProps;
import inferno.data2.IProps;
import inferno.data2.MeasurementRegion;
import inferno.data2.Mesh;
import inferno.data2.EdgeDist;
import inferno.data2.NullProps;
import inferno.data2.Obscuration;
import inferno.data2.OccLocator;
import inferno.data2.OccTarget;
import inferno.data2.OccTargets;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.SlopeSpeed;
import inferno.data2.Tag;
import inferno.data2.Tag$Options;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.value.ConstFunction1d;
import inferno.elevator.ElevatorModel;
import inferno.geom.Inter;
import inferno.io.fdsout.DataFinder.Quantity;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.io.fdsout.KbLink.SensorInfo;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Cleaner;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.IOUtil;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.mtproc.MTListProcessorPool;
import thunderheadeng.util.theUtil;

public class KB implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Each flag is true whenever the named system property is defined at class load, whatever its
	 * value.
	 */
	public static final boolean DEBUG_PATHS = System.getProperty("DEBUG_PATHS") != null;
	public static final boolean DEBUG_STEERING = System.getProperty("DEBUG_STEERING") != null;
	private static final Logger LOGGER = Logger.getLogger(KB.class.getName());

	// token passed to calls reserved for the KB.
	private final static KbExclusive I_AM_KB = new KbExclusive();

	// shuffles the door update order.
	private Random Q_SHUFFLER = new Random(1000);

	// analysis parameters.
	private final Param d_param;

	/**
	 * Replaced through setPathEstimates; markMeshDirty resets its door data, passing the I_AM_KB
	 * token.
	 */
	private Estimate d_pathEstimates;
	
	// geometry nodes and occs.
	private final List<ANode> d_nodes;
	
	/**
	 * Filled by registerStair; isValid checks that every node with stair data appears here.
	 */
	private final List<ANode> d_stairNodes;
	private final List<ANode> d_doorNodes;
	/**
	 * Holds the doorQueue of each door node passed to registerDoor, added in the same call as
	 * d_doorNodes.
	 */
	private final List<DoorQueue> d_doors;
	/**
	 * Filled by init from d_doorNodes: every door in SFPE mode, and under reactive steering only
	 * doors queueable in at least one direction. updateDoors walks only this set.
	 */
	private final Set<ANode> d_queuingDoors;
	
	/**
	 * Occupants added through addOcc; its size is where getNextOccId starts searching for a free
	 * id.
	 */
	private final List<Occupant> d_occs;

	/**
	 * Agents currently taking part; pruneFinishedAgents drops done ones here but leaves them in
	 * d_allAgentsEver, which is keyed by agent id.
	 */
	private final List<OccAgent> d_agents;
	// keeps all agents ever created, including finished ones.
	private final Map<Integer, OccAgent> d_allAgentsEver;

	/**
	 * Spatial index of agents; while it is empty, findOccs and getOverlappingOccs fall back to a
	 * linear scan of active agents.
	 */
	private final OccLocator d_occFinder;

	private final ElevatorModel d_elevatorModel;

	private final List<Blockage> d_blockages;

	/**
	 * Base queues are stepped by updateBaseQueues; meta queues are only stored and returned.
	 */
	private final List<QBaseQueue> d_baseQueues;
	private final List<QMetaQueue> d_metaQueues;

	private final List<Obscuration> d_obscurations;
	/**
	 * A bit stays set for every id ever added, since removeObscuration does not clear it, so
	 * getNextObscurationId never returns an id already used.
	 */
	private final BitSet d_obscurationIds;

	private final List<AppearanceMod> d_appearanceMods;
	private final BitSet d_appModIds;

	private final List<Camera> d_cameras;
	private final List<CameraAgent> d_camAgents;		
	
	/**
	 * Keyed by each geom's resultsId; adding a geom with an id already present replaces the
	 * earlier one.
	 */
	private final Map<Long, AnimatedGeom> d_animGeoms;

	private final CycleBreaker d_cycleBreaker;

	private final List<MeasurementRegion> d_densityRegions;
	/**
	 * predefined tags
	 */
	private final Map<PredefTag, Tag> d_predefTags;
	/**
	 * all tags
	 */
	private final List<Tag> d_tags;
	/**
	 * occupant tags referenced by nodes
	 */
	private final Set<Tag> d_nodeTags;
	/**
	 * tags referenced by attractor goals
	 */
	private final Set<Tag> d_attractorTags;

	// prevent recycling of occ Ids.
	private final BitSet d_occIds = new BitSet();

	// cached values.
	private transient Map<String, List<Blockage>> d_blockageNameCache;
	/**
	 * maps animation ids (>= 0) to their ANodes
	 */
	private transient Map<Integer, ANode> d_animatedNodesCache = null;
	/**
	 * Built lazily by getObscuration and then kept in step by addObscuration and
	 * removeObscuration; being transient, it is rebuilt on first use after deserialization.
	 */
	private transient Map<Integer, Obscuration> d_obscurationIdCache = null;


	/**
	 * Counter that addAttractor hands out and increments, so attractor ids follow the order of
	 * addAttractor calls.
	 */
	private int d_nextAttracorId = 0;
	/**
	 * Attractors whose type is root; they keep their given results id.
	 */
	private final List<AttractorSim> d_rootAttractors;
	private final AttractorLocator d_attractorSearch;
	/**
	 * Placed attractors with GLOBAL awareness, offered to every occupant by
	 * findPotentialAttractors.
	 */
	private final LinkedIdentityHashSet<AttractorSim> d_globalAttractors;
	/**
	 * Attractors created with trackCreator set; updateDynamicAttractors moves each to its
	 * creator's location every call.
	 */
	private final LinkedIdentityHashSet<AttractorSim> d_trackingAttractors;
	/**
	 * Every attractor added and not yet destroyed; membership here is what isAttractorActive
	 * reports.
	 */
	private final LinkedIdentityHashSet<AttractorSim> d_allAttractors;
	/**
	 * attractors queued to be created during the updateDynamicAttractors call
	 * attractors are always created and destroyed between timesteps
	 * thread-safe
	 */
	private final ConcurrentSkipListSet<AttractorSim> d_queuedCreateAttractors;
	/**
	 * attractors queued to be destroyed during the updateDynamicAttractors call
	 * attractors are always created and destroyed between timesteps
	 * thread-safe
	 */
	private final ConcurrentSkipListSet<AttractorSim> d_queuedDestroyAttractors;

	/**
	 * all possible occupant targets
	 */
	private final OccTargets d_occTargets;

	// time-based results seeding.
	private final java.util.Random d_timeSeedGen = new java.util.Random(193004876870296L);
	/**
	 * Drawn from a generator with a fixed seed, so the sequence of time seeds repeats from run to
	 * run; setCurrentSimTime draws the next one whenever the time changes.
	 */
	private long d_timeSeed = d_timeSeedGen.nextLong();

	// multi-threading
	private transient MTListProcessorPool d_threadPool;

	// derived data
	private final List<Object> d_meta;
	/**
	 * Transient; readObject resets it to NullProps, so a loaded KB starts with debugging off.
	 */
	private transient IProps d_dbgProps;
	private double d_simTime, d_dt;
	/**
	 * NaN marks the value as stale; updateMaxInUseVel recomputes it on demand, and
	 * setCurrentSimTime resets it.
	 */
	private double d_maxInUseVel = Double.NaN;
	/**
	 * Lazily answers hasImpedingTris; markTriSpeedModifierDirty clears it.
	 */
	private final CachedValue<Boolean> d_hasSpeedLimitedTris = new CachedValue<>();
	/**
	 * Edges waiting for updateTrimmedMeshes; writers synchronize on the set itself, and the
	 * identity set keeps an edge shared by several tris only once.
	 */
	private final Set<WingedEdge> d_dirtyShrinkEdges = new LinkedIdentityHashSet<WingedEdge>();

	/**
	 * Points down the z axis at 9.8.
	 */
	private final Vector3d d_gravityAccel;

	// core geometry.
	private Mesh d_geomMesh;						

	/**
	 * Ordered by time; addEvent merges several operations scheduled at the same exact time into
	 * one MultiOp.
	 */
	private final NavigableMap<Double, EngineOp> d_events;

	// internal time-based occupant metrics.
	private final OccStats d_occStats;

	private boolean d_forceIdle;

	/**
	 * Stays null unless init resolves an SMV file and builds a link from it.
	 */
	private KbLink d_fdsOutputData = null;

	private OccEnvData d_occEnvData;
	private List<AssistedEvacTeam> d_assistedEvacuationData;
	private List<OccGroup> d_occupantGroups;
	private List<OccGroupType> d_occupantGroupTypes;

	private List<OccSource> d_occSources;

	/**
	 * Seeded with the two known slope functions each mapped to itself.
	 */
	private Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedMap;

	/**
	 * Smallest positive projected body area over agents and source profiles; positive infinity if
	 * none is found.
	 */
	private double d_minOccArea;

	/**
	 * Created on first request by getGroupExecutorWorker; transient, so recreated after
	 * deserialization.
	 */
	private transient ExecutorService d_movementGroupExecutor;

	private List<String> d_scripts;

	/**
	 * Interns susceptibility functions so that equal functions resolve to one shared instance.
	 */
	private final Map<Function<AttractorSim, Double>, Function<AttractorSim, Double>> d_cachedAttractorSuscp;

	/**
	 * One profile instance shared by every agent made through addControlledAgent.
	 */
	private static final OccProfileSim s_controlledProfile = new OccProfileSim();

	/**
	 * Builds empty collections, takes the initial step from dt_init, creates one Tag per PredefTag
	 * value, records each in both the predefined map and d_tags, and installs the thread pool.
	 */
	public KB(Param param) {
		d_param = param;

		d_nodes = new Vector<>();

		d_occs = new ArrayList<>();
		d_agents = new ArrayList<OccAgent>();
		d_allAgentsEver = new LinkedHashMap<>();
		d_occFinder = new OccLocator();
		d_gravityAccel = new Vector3d(0, 0, -9.8);

		d_doors = new ArrayList<DoorQueue>();
		d_doorNodes = new ArrayList<>();

		d_stairNodes = new ArrayList<>();

		d_dbgProps = new NullProps();
		d_pathEstimates = new Estimate(this);

		d_elevatorModel = new ElevatorModel();
		d_blockages = new ArrayList<>();

		d_baseQueues = new ArrayList<>();
		d_metaQueues = new ArrayList<>();

		d_obscurations = new ArrayList<>();
		d_obscurationIds = new BitSet();

		d_appearanceMods = new ArrayList<>();
		d_appModIds = new BitSet();

		d_cameras = new ArrayList<>();
		d_animGeoms = new LinkedHashMap<>();
		d_camAgents = new ArrayList<>();

		d_cycleBreaker = new CycleBreaker();

		d_densityRegions = new ArrayList<>();
		d_events = new TreeMap<>();
		d_occStats = new OccStats();

		d_queuingDoors = new LinkedIdentityHashSet<ANode>();
		d_forceIdle = false;

		d_meta = new ArrayList<>();

		d_fdsOutputData = null;
		d_occEnvData = new OccEnvData();

		d_occSources = new ArrayList<>();

		d_predefTags = new HashMap<>();
		d_attractorSearch = new AttractorLocator();

		d_globalAttractors = new LinkedIdentityHashSet<>();
		d_trackingAttractors = new LinkedIdentityHashSet<>();
		d_rootAttractors = new ArrayList<>();
		d_allAttractors = new LinkedIdentityHashSet<>();
		// The comparator is cast to Serializable so these sets can be written along with the KB;
		// ordering by create order makes updateDynamicAttractors handle queued attractors in
		// creation order.
		d_queuedCreateAttractors = new ConcurrentSkipListSet<AttractorSim>((Serializable & Comparator<AttractorSim>) AttractorSim::compareCreateOrder);
		d_queuedDestroyAttractors = new ConcurrentSkipListSet<AttractorSim>((Serializable & Comparator<AttractorSim>) AttractorSim::compareCreateOrder);
		d_occTargets = new OccTargets();
		d_tags = new ArrayList<>();

		d_dt = d_param.dt_init;

		// Running over every enum value guarantees getPredefTag returns a tag for any PredefTag,
		// and that getTags includes all of them.
		for (PredefTag tag : PredefTag.values()) {
			final Tag t = tag.newTag.get();
			d_predefTags.put(tag, t);
			d_tags.add(t);
		}
		d_nodeTags = new LinkedIdentityHashSet<>();
		d_attractorTags = new LinkedIdentityHashSet<>();

		d_cachedAttractorSuscp = new HashMap<>();

		d_slopeSpeedMap = new HashMap<>();
		d_slopeSpeedMap.put(KnownFuncs.SFPE_STAIR_SPEED, KnownFuncs.SFPE_STAIR_SPEED);
		d_slopeSpeedMap.put(KnownFuncs.SFPE_RAMP_SPEED, KnownFuncs.SFPE_RAMP_SPEED);

		d_threadPool = new MTListProcessorPool();
		d_scripts = new ArrayList<>();
	}

	/**
	 * Self-referencing data of nodes and then agents is written after the default fields in list
	 * order; readObject must read in exactly that order.
	 */
	private void writeObject(ObjectOutputStream strm) throws IOException {
		strm.defaultWriteObject();
		for (ANode node : d_nodes) {
			node.writeSelfRefData(strm);
		}
		for (OccAgent agent : d_agents) {
			agent.writeSelfRefData(strm);
		}
	}

	/**
	 * After the default fields are read, transient fields are null: the thread pool is recreated
	 * here, debug props reset, and the blockage, animated-node and obscuration caches rebuild
	 * lazily on first use.
	 */
	private void readObject(ObjectInputStream strm) throws IOException, ClassNotFoundException {
		strm.defaultReadObject();
		for (ANode node : d_nodes) {
			node.readSelfRefData(strm);
		}
		for (OccAgent agent : d_agents) {
			agent.readSelfRefData(strm);
		}

		if (d_threadPool == null) d_threadPool = new MTListProcessorPool();

		d_dbgProps = new NullProps();
	}

	/**
	 * Releases the FDS data link if one is set, then stops the pooled worker threads.
	 */
	public void cleanup() {
		if (d_fdsOutputData != null) {
			d_fdsOutputData.cleanup();
		}
		getThreadPool().stopAndClearThreads();
	}

	public SimulationMode getSimMode() {
		return d_param.reactive_steering ? SimulationMode.STEERING : SimulationMode.SFPE;
	}

	public List<Tag> getTags() {
		return d_tags;
	}

	public void addTags(Collection<Tag> tags) {
		d_tags.addAll(tags);
	}

	public Tag getPredefTag(PredefTag tag) {
		return d_predefTags.get(tag);
	}

	/**
	 * Returns the predefined tags that mark completion.
	 */
	public Collection<Tag> getCompletionTags(){
		// Keeps only entries whose PredefTag is flagged isCompleted and returns their Tag objects.
		return d_predefTags.entrySet().stream()
				//we only care about tags relevant to completion
				.filter(t-> t.getKey().isCompleted)
				.map(e -> e.getValue())
				.collect(Collectors.toList());
	}

	/**
	 * occupant tags referenced by the nodes.
	 */
	public Set<Tag> getNodeOccTags() {
		return d_nodeTags;
	}

	/**
	 * tags referenced by the goals of the attractors.
	 */
	public Set<Tag> getAttractorOccTags() {
		return d_attractorTags;
	}

	/**
	 * Tags the agent's occupant with the predefined tag at the current sim time.
	 * 
	 * @param type
	 * @param agent
	 */
	public void tag(PredefTag type, OccAgent agent) {
		tag(type, agent.getOcc());
	}

	public void tag(PredefTag type, Occupant agent) {
		// Stamps the tag with the current sim time.
		getPredefTag(type).tag(this.getCurrentSimTime(), agent);		
	}

	/**
	 * Compares every known tag with the wanted set. Missing tags are switched on whatever their
	 * options, but surplus ones are switched off only when CLEARABLE, so other tags stay. Changes
	 * are collected first and then applied at one time t, so the isTagged checks in the loop see
	 * the state before any change. Example: wanted {A}, occupant has B (clearable) and C (not
	 * clearable): A is tagged, B untagged, C kept.
	 */
	public void replaceClearableTags(Occupant agent, Set<Tag> tags) {
		final List<Tag> tagsToOn = new ArrayList<>();
		final List<Tag> tagsToOff = new ArrayList<>();
		for (Tag ist : getTags()) {
			final boolean thisShouldBeOn = tags.contains(ist);
			final boolean isOn = ist.isTagged(agent);
			if (isOn != thisShouldBeOn) {
				if (thisShouldBeOn) {
					tagsToOn.add(ist);
				} else {
					if (ist.options.contains(Tag$Options.CLEARABLE)) {
						tagsToOff.add(ist);
					}
				}
			}
		}
		final double t = this.getCurrentSimTime();
		tagsToOn.forEach(tt -> tt.tag(t, agent));
		tagsToOff.forEach(tt -> tt.untag(t, agent));
	}

	public Set<Tag> getTags(Occupant agent) {
		// Returns a new identity set in the order of getTags.
		return getTags().stream().filter(t -> t.isTagged(agent)).collect(Collectors.toCollection(LinkedIdentityHashSet::new));
	}

	/**
	 * Pairs every agent ever created with its earliest completion tag time; agents never completed
	 * have infinite time and are dropped, so finished and pruned agents still count.
	 */
	public List<Pair<OccAgent, Double>> getCompletedOccs() {
		final Collection<Tag> tags = getCompletionTags();
		final List<Pair<OccAgent, Double>> pairs = getAllAgentsEver().stream().map(a -> new Pair<OccAgent, Double>(a, getTagTime(a, tags))
				).filter(p -> Double.isFinite(p.v2)).collect(Collectors.toList());
		return pairs;
	}

	/**
	 * Takes the minimum finite tLastTagged over the given tags, or positive infinity if none is
	 * finite. Example: times 42.5 and infinity give 42.5.
	 */
	public double getTagTime(OccAgent a, Collection<Tag> tagsSet) {
		return tagsSet.stream().mapToDouble(t -> t.getInfo(a).tLastTagged
				).filter(Double::isFinite
						).min().orElse(Double.POSITIVE_INFINITY);
	}

	public List<OccTarget> getAllOccTargets(){
		return d_occTargets.getAll();
	}
	
	public OccTargets getOccTargets() {
		return d_occTargets;
	}

	/**
	 * XORs the current time seed with each id and then uses the result as a Random seed, so nearby
	 * inputs give widely spread outputs. Equal inputs at the same sim time give the same id; a
	 * zero argument leaves the mix unchanged, and the XOR order does not matter.
	 */
	private long generateNewResultsId(long ...ids) {
		long id = d_timeSeed;
		for (long i : ids) {
			id ^= i;
		}
		//deterministic shuffle
		return new Random(id).nextLong();
	}

	/**
	 * Spreads a small int id over the long range by using it as a Random seed.
	 */
	private long rl(int id) {
		return new Random(id).nextLong();
	}

	/**
	 * Assigns the next id; non-root attractors get a results id mixed from their old results id,
	 * their own id and their creator's id. Placed attractors are then registered where their
	 * awareness says and have their influence curve scheduled. With ATTRACTOR_CREATION, curve
	 * times count from now: point (5, 0.8) added at time 30 schedules influence 0.8 at 35,
	 * otherwise at 5. Every attractor, placed or not, joins d_allAttractors.
	 */
	public void addAttractor(AttractorSim attractorSim) {
		attractorSim.setId(d_nextAttracorId++);
		if (attractorSim.type.isRoot) {
			//root attractors keep their results ids.
			d_rootAttractors.add(attractorSim);
		} else {
			attractorSim.setResultsId(
					generateNewResultsId(
							attractorSim.getResultsId(),
							rl(attractorSim.getId()),
							attractorSim.creator != null ? rl(attractorSim.creator.getId()) : 0));
		}
		//placed attractors get registered and their influence curve scheduled
		if (attractorSim.type.isPlaced) {
			// Step length handed to the line-of-sight locator when inserting.
			final double dt = getDt();
			switch(attractorSim.awareness) {
			case GLOBAL:
				d_globalAttractors.add(attractorSim);
				break;
			case ROOM_ONLY:
				attractorSim.getLocation().tri.node.addAttractor(attractorSim);
				break;
			case LINE_OF_SIGHT:
				d_attractorSearch.insert(attractorSim, dt); 
				break;
			case ROOMS:
				attractorSim.rooms.forEach(r -> r.addAttractor(attractorSim));
			}
			final double offset = attractorSim.influenceFrom == InfluenceFrom.ATTRACTOR_CREATION ?
					getCurrentSimTime() : 0;
			for (Pair<Double, Double> p : attractorSim.getInfluenceCurve()) {
				addEvent(offset + p.v1, new EngineOp$SetAttractorInfluence(attractorSim, p.v2));
			}

		}
		d_allAttractors.add(attractorSim);
	}

	/**
	 * Only queued; takes effect at the next updateDynamicAttractors, keeping attractor changes
	 * between time steps.
	 */
	public void queueCreateAttractor(AttractorSim sim) {
		d_queuedCreateAttractors.add(sim);
	}

	public void queueDestroyAttractors(AttractorSim sim) {
		d_queuedDestroyAttractors.add(sim);
	}

	public List<AttractorSim> getRootAttractors() {
		return Collections.unmodifiableList(d_rootAttractors);
	}

	public Collection<AttractorSim> getAllAttractors(){
		return Collections.unmodifiableCollection(d_allAttractors);
	}

	/**
	 * 
	 * @param a the attractor to check
	 * @return true if the attractor is currently active
	 */
	public boolean isAttractorActive(final AttractorSim a) {
		return d_allAttractors.contains(a);
	}
	
	public Collection<AttractorSim> getAllAttractors(final Predicate<AttractorSim> toReturn){
		return d_allAttractors.stream().filter(toReturn).collect(Collectors.toUnmodifiableList());
	}	
	
	public Collection<AttractorSim> getGlobalAttractors(){
		return Collections.unmodifiableCollection(d_globalAttractors);
	}

	/**
	 * Copies the locator's contents into a fresh list on each call.
	 */
	public List<AttractorSim> getLineOfSightAttractors(){
		final List<AttractorSim> r = new ArrayList<>();
		d_attractorSearch.getAll((a, c) -> {
			r.add(a);
		});
		return Collections.unmodifiableList(r);
	}

	public List<AttractorSim> findAttractors(final ITest<AABox> test) {
		final List<AttractorSim> r = new ArrayList<>();
		d_attractorSearch.find(test, (a, c) -> {
			r.add(a);
		});
		return r;
	}

	/**
	 * putIfAbsent returns the value already mapped, so the first function equal to func wins and
	 * later equal ones resolve to it. Lambdas keep identity equality, so for them only the same
	 * instance matches.
	 */
	public Function<AttractorSim, Double> cacheAttractorSusceptibility(final Function<AttractorSim, Double> func) {
		final Function<AttractorSim, Double> cur = d_cachedAttractorSuscp.putIfAbsent(func, func);
		return cur != null ? cur : func;
	}
	
	/**
	 * @param occ
	 * @param shouldLog are there any relatively expensive checks we'd perform only if logging?
	 * @param toInclude checks performed by this method will skip attractors that don't meet this test.
	 * @return all attractors that are possibly visible to this occupant
	 */
	public Set<AttractorSim> findPotentialAttractors(final Occupant occ, final boolean shouldLog, final Predicate<AttractorSim> toInclude){
		// Skips all searches when the occupant cannot be influenced at all.
		if(!occ.mightBeSusceptibleToAttractors(shouldLog)) {
			return Collections.emptySet();
		}
		final Set<AttractorSim> r = new LinkedIdentityHashSet<>();

		// Combines the caller filter, a positive influence probability for this occupant, and
		// exclusion of attractors this occupant created.
		final Predicate<AttractorSim> tester = Predicates.and(toInclude,
				(AttractorSim a) -> a.getProbabilityOfInfluence(occ, shouldLog) > 0)
				.and(a -> a.creator == null || a.creator.getOcc() != occ);
		//global attractors
		r.addAll(theUtil.filter(d_globalAttractors, tester));
		//line of sight attractors +/- 1e-6 of our location, if visible.
		d_attractorSearch.find(new AABoxTest(new AABox(occ.loc, occ.loc), 1e-6), (a, c) -> {
			if (!tester.test(a)) {
				return;
			}
			if (!a.isVisible(this, occ)) {
				return;
			}
			r.add(a);
		});

		//all room only attracs
		if (occ.curNode != null) {
			// Room-only attractors are read from the current node, so an occupant with no node
			// gets none. The identity set keeps an attractor found by more than one route only
			// once.
			occ.curNode.getAttractors().forEach(a -> {
				if (tester.test(a)) {
					r.add(a);
				}
			});
		}
		return r;
	}

	/**
	 * Runs creations before destructions, so an attractor queued for both in one step is added and
	 * then removed. Destruction removes the attractor from every structure its awareness placed it
	 * in and from the tracking set. Tracking attractors then follow their creators; the
	 * line-of-sight locator is updated at most once, after all moves.
	 */
	public void updateDynamicAttractors() {
		//create queued
		for (AttractorSim a : d_queuedCreateAttractors) {
			addAttractor(a);
			if (a.trackCreator) { 
				d_trackingAttractors.add(a);
			}
		}
		d_queuedCreateAttractors.clear();

		//delete-queued
		for (AttractorSim a : d_queuedDestroyAttractors) {
			d_allAttractors.remove(a);
			switch(a.awareness) {
			case ROOM_ONLY:
				a.getLocation().tri.node.removeAttractor(a);
				d_trackingAttractors.remove(a);
				break;
			case ROOMS:
				a.rooms.forEach(r -> r.removeAttractor(a));
				d_trackingAttractors.remove(a);
				break;
			case GLOBAL:
				d_globalAttractors.remove(a);
				d_trackingAttractors.remove(a);
				break;
			case LINE_OF_SIGHT:
				d_attractorSearch.remove(a);
				d_trackingAttractors.remove(a);
				break;
			}
		}
		d_queuedDestroyAttractors.clear();

		//update tracking attractors
		boolean needsAttracUpdate = false;
		for (AttractorSim a : d_trackingAttractors) {
			// Tracking attractors are only added when trackCreator is set, and their creator
			// supplies the location each call.
			final TriPoint loc = a.creator.getLoc();
			switch(a.awareness) {
			case GLOBAL:
			case ROOMS:
				a.setLocation(loc);
				break;
			case ROOM_ONLY:
				// A room-only attractor whose creator changed node moves from the old node's list
				// to the new one before its location is set.
				if (a.getLocation().tri.node != loc.tri.node) {
					a.getLocation().tri.node.removeAttractor(a);
					loc.tri.node.addAttractor(a);
				}
				a.setLocation(loc);
				break;
			case LINE_OF_SIGHT:
				//if this attractor DIDNT move, we skip locator update.
				needsAttracUpdate |= needsAttracUpdate == false && !a.getLocation().tolEquals(loc, 0);
				a.setLocation(loc);
				break;
			}
		}
		if (needsAttracUpdate) {
			d_attractorSearch.update(this.getCurrentSimTime(), this.getDt());
		}
	}

	public void setFdsOutputData(KbLink fdsOutputData) {
		d_fdsOutputData = fdsOutputData;
	}

	public KbLink getFdsOutputData() {
		return d_fdsOutputData;
	}

	public OccEnvData getOccEnvData() {
		return d_occEnvData;
	}

	public boolean getForceIdle() {
		return d_forceIdle;
	}

	/**
	 * Writes are synchronized while the getter reads without a lock.
	 */
	public synchronized void setForceIdle(boolean idle) {
		d_forceIdle = idle;
	}

	public void clearPerTimeStepCaches() {
		//nothing atm.
	}

	public MTListProcessorPool getThreadPool() {
		return d_threadPool;
	}

	/**
	 * SFPE mode picks a density-based or specific flow; reactive steering gives UNLIMITED when
	 * specific_flowrate_max is infinite, else SPECIFIC_FLOW.
	 */
	public IDoorFlowrate getDefaultFlowrate() {
		if (!d_param.reactive_steering) {
			if (d_param.door_flow_from_density) {
				return IDoorFlowrate.SFPE_FROM_DENSITY;
			} else {
				return IDoorFlowrate.SFPE_SPECIFIC_FLOW;
			}
		} else {
			if (Double.isInfinite(d_param.specific_flowrate_max)) {
				return IDoorFlowrate.UNLIMITED;
			} else {
				return IDoorFlowrate.SPECIFIC_FLOW;
			}
		}
	}

	public NavigableMap<Double, EngineOp> getEvents() {
		return d_events;
	}

	/**
	 * time-seeded, occ-seeded randomized object. Use sparingly. Store in
	 * occupant where possible (and save the seed in the occupant).
	 * 
	 * @param occ
	 * @param random
	 */
	public Random getTimeBasedRandom(final Occupant occ, long random) {
		// The seed mixes the occupant seed, the caller value and the current time seed, so equal
		// inputs give the same sequence within one sim time and a different one after the time
		// changes.
		return new Random(occ.rseed ^ random ^ d_timeSeed);
	}

	/**
	 * Example: the first op at 10.0 is stored alone; a second at 10.0 replaces it with a MultiOp
	 * holding both; a third is appended to that MultiOp's ops. Keys match exactly, so 10.0 and
	 * 10.0000001 remain separate events.
	 */
	public void addEvent(Double time, EngineOp op) {
		EngineOp existing = d_events.get(time);

		if (existing != null) {
			if (existing instanceof EngineOp$MultiOp) {
				((EngineOp$MultiOp) existing).ops.add(op);
			} else {
				EngineOp$MultiOp newop = new EngineOp$MultiOp(existing, op);
				d_events.put(time, newop);
			}
		} else {
			d_events.put(time, op);
		}
	}

	public Estimate getPathEstimates() {
		return d_pathEstimates;
	}

	public synchronized void markMeshDirty(){
		markMeshDirty(true);
	}
		
	public synchronized void markMeshDirty(final boolean markAllTrisDirty){
		// Stamps the mesh as modified at the current sim time before resetting door estimates.
		getMesh().markModified(this.getCurrentSimTime());
		this.d_pathEstimates.resetDoors(I_AM_KB);
	}

	public void setPathEstimates(Estimate pathEstimates) {
		d_pathEstimates = pathEstimates;
	}

	public OccStats getOccStats() {
		return d_occStats;
	}

	public boolean isDebugging() {
		// Debugging means any props other than the null props are installed.
		return !d_dbgProps.isNull();
	}

	public IProps getProps() {
		return d_dbgProps;
	}

	public IOccDbgProps getDbgProps(OccAgent agent) {
		return d_dbgProps.getProps(agent.getOcc());
	}

	public IOccDbgProps getDbgProps(Occupant o) {
		return d_dbgProps.getProps(o);
	}

	/**
	 * Only switching between null and real props touches occupants: each gets a fresh synchronized
	 * map or null under its own lock. Swapping one real props object for another keeps the
	 * existing maps.
	 */
	public void setProps(IProps dbgProps) {
		if (d_dbgProps.isNull() != dbgProps.isNull()) {
			//must fill in map
			for (Occupant o : getOccs()) {
				synchronized(o) {
					o.dbgProps = dbgProps.isNull() ?
							null :
								Collections.synchronizedMap(new HashMap<>());
				}
			}
		}

		d_dbgProps = dbgProps;
	}

	public Param getParams() {
		return d_param;
	}

	public void setMesh(Mesh geomMesh) {
		assert geomMesh != null;
		d_geomMesh = geomMesh;
	}

	public Mesh getMesh() {
		return d_geomMesh;
	}

	public Vector3d getGravityAccel() {
		return d_gravityAccel;
	}

	/**
	 * Rebuilds the index from active agents only, at the current time with the given step.
	 */
	public OccLocator updateOccFinder(double dt) {
		d_occFinder.update(getActiveAgents(), getCurrentSimTime(), dt);
		return d_occFinder;
	}

	public OccLocator getOccFinder() {
		return d_occFinder;
	}

	public Collection<OccAgent> getActiveAgents(){
		return theUtil.filter(d_agents, a -> !a.isDone());
	}

	public Collection<OccAgent> getActiveAgents(Predicate<OccAgent> filter){
		return theUtil.filter(d_agents, Predicates.and(a -> !a.isDone(), filter));
	}

	/**
	 * Returns the agents that are done.
	 */
	public Collection<OccAgent> getFinishedAgents(){
		return theUtil.filter(d_agents, a -> a.isDone());
	}

	public List<OccAgent> findOccs(final ITest<AABox> locator, final Predicate<OccAgent> include, final boolean keepDone) {
		final List<OccAgent> results = new ArrayList<>();
		findOccs(locator, keepDone, new CollResult<>(results, OccAgent.class, include));
		return results;
	}
	
	/**
	 * Finds active agents whose bounding boxes pass the locator test.
	 * Unless keepDone is set, passive and non-collidable occupants are skipped.
	 * @param locator
	 */
	public void findOccs(final ITest<AABox> locator, final boolean keepDone, final IResult<OccAgent> result) {
		// With keepDone false, the result is wrapped so passive or non-collidable occupants never
		// reach it.
		final IResult<OccAgent> tester = keepDone ? result : (a, c) -> {
			if (a.getOcc().isPassive || !a.getOcc().isCollidable) {
				return;
			}
			result.mark(a, c);
		};

		if (!d_occFinder.isEmpty()) {
			d_occFinder.find(locator, tester);
		} else {
			// Fallback scan tests each active agent's bounding box against the locator, used while
			// the finder holds no agents.
			for (OccAgent agent : getActiveAgents()) {
				AABox ao = agent.getOcc().getBoundingBox(true);
				Containment c = locator.test(ao);
				if (c.positive) {
					tester.mark(agent, c);
				}
			}
		}
	}

	/**
	 * Throwing from the callback ends the search at the first overlapping agent; the catch
	 * swallows it and the flag carries the answer.
	 */
	public boolean occOverlapsOthers(Occupant myself, Point3d testDest, double t) {
		final boolean[] answer = new boolean[] { false };
		try {
			getOverlappingOccs(myself, testDest, a -> {
				answer[0] = true;
				throw new CancellationException();
			});
		} catch (CancellationException e) {
			// ignore
		}
		return answer[0];
	}

	/**
	 * Passes every other active agent whose shape overlaps the agent's shape.
	 * 
	 * @param agent
	 * @param testDest
	 * @param addMember
	 */
	public void getOverlappingOccs(Occupant agent, Point3d testDest, Consumer<? super OccAgent> addMember) {
		// The finder is refreshed first so the query sees current agent positions; this rebuild
		// happens on every call.
		updateOccFinder(getDt());
		if (!d_occFinder.isEmpty()) {
			d_occFinder.getOverlappingOccs(agent, testDest, addMember);
		} else {
			// Fallback: bounding boxes at testDest select candidates, the occupant itself is
			// skipped, and only exact shape overlap passes an agent on.
			AABox bb = agent.getBoundingBox(testDest, true);
			for (OccAgent oOther : getActiveAgents()) {
				if (agent == oOther.getOcc()) {
					continue;
				}
				AABox ao = oOther.getOcc().getBoundingBox(true);
				if (bb.intersects(ao)) {
					IAgentBodyShape ospS = agent.bodyShape;
					IAgentBodyShape oooS = oOther.getOcc().bodyShape;
					if (Inter.shapesOverlap(ospS, oooS)) {
						addMember.accept(oOther);
					}
				}
			}
		}
	}

	public ElevatorModel getElevatorModel() {
		return d_elevatorModel;
	}

	public double getCurrentSimTime() {
		return d_simTime;
	}

	/**
	 * Acts only when the time changes: the peak velocity is marked stale and the next time seed is
	 * drawn, so setting the same time twice keeps seeds stable.
	 */
	public void setCurrentSimTime(double t) {
		if (d_simTime != t) {
			d_maxInUseVel = Double.NaN;
			d_simTime = t;
			d_timeSeed = d_timeSeedGen.nextLong();
		}
	}

	public double getDt() {
		return d_dt;
	}

	public void setDt(double dt) {
		d_dt = dt;
	}

	/**
	 * Compares squared speeds and takes one square root at the end; with no active agents the
	 * result is 0. Example: velocities (3,4,0) and (1,1,0) give squares 25 and 2, so 5.
	 */
	private synchronized void updateMaxInUseVel() {
		if (!Double.isNaN(d_maxInUseVel)) {
			return;
		}
		double m = 0;
		for (OccAgent a : d_agents) {
			if (a.isDone()) {
				continue;
			}
			final double vm2 = a.getVel().lengthSquared();
			if (vm2 > m) {
				m = vm2;
			}
		}
		d_maxInUseVel = Math.sqrt(m);
	}

	public double getMaxInUseVel() {
		updateMaxInUseVel();
		return d_maxInUseVel;
	}

	// this is only for shrink effects and when mesh is modified.
	private void markShrinkSourcesDirty(final Collection<WingedEdge> sources) {
		//marking as dirty means adding to the dirty set!
		synchronized (d_dirtyShrinkEdges) {
			d_dirtyShrinkEdges.addAll(sources);
		}
	}

	/**
	 * Clears the cached impeding-tri flag and, if updateShrink is set,
	 * marks the edges of the tris for reshrinking.
	 * 
	 * @param tris
	 * @param updateShrink
	 */
	public void markTriSpeedModifierDirty(final Collection<Tri> tris, final boolean updateShrink) {
		d_hasSpeedLimitedTris.clear();
		// Queues the winged edge of every edge use of each given tri.
		if (updateShrink) markShrinkSourcesDirty(tris.stream().flatMap(t -> Arrays.asList(t.eu).stream()).map(e -> e.wedge).collect(Collectors.toList()));
	}

	public boolean hasImpedingTris() {
		// Scans all mesh tris once and keeps the answer until it is cleared.
		return d_hasSpeedLimitedTris.get(
				() -> Stream.of(d_geomMesh.getTris()).anyMatch(t -> t.isImpeding()));
	}

	/**
	 * Trims the meshes using the radii of all agents, sources and root attractor behaviors.
	 * 
	 * @param spread
	 */
	public void trimMeshes(double spread) {
		// Uses a fresh list, so only agent, source and root attractor radii are used.
		trimMeshes(spread, new ArrayList<>());
	}

	/**
	 * Trims the meshes using the given radii plus those of all agents, sources and
	 * root attractor behaviors. Radii closer than spread to a used radius are skipped.
	 * 
	 * @param spread
	 * @param useRadii
	 */
	public void trimMeshes(double spread, List<Double> useRadii) {
		//nothing to trim
		if(d_agents.isEmpty() && d_occSources.isEmpty() && useRadii.isEmpty() && this.getRootAttractors().isEmpty()) {
			return;
		}
		
		// Only the last added radius is compared, so duplicates arriving in a row are dropped and
		// others remain for the spread filter below.
		final DoubleConsumer addRadius = r -> {
			if(useRadii.isEmpty() || useRadii.get(useRadii.size() - 1) != r) {//skips adjacent duplicates.
				useRadii.add(r);
			}
		};
		// Both calls cover the two modes getAllPossibleRadii offers for each agent.
		for (OccAgent a : d_agents) {
			a.getAllPossibleRadii(false, addRadius);
			a.getAllPossibleRadii(true, addRadius);
		}
		for(OccSource s : d_occSources) {
			useRadii.addAll(s.getAllGeomAndOccRadii());
		}
		
		// One identity set is shared across all behaviors so each profile already visited is not
		// reported again.
		final IdentityHashSet usedIn = new IdentityHashSet();
		final Consumer<BehaviorSim> getWidths = b ->{
			b.getFutureProfileValues(usedIn, OccProfileSim.PROP_SHAPE, p -> {
				// Widths are halved to give radii.
				p.getAllWidths(true, width -> useRadii.add(width / 2.0f));
				p.getAllWidths(false, width -> useRadii.add(width / 2.0f));
			});
		};
		for(AttractorSim as : this.getRootAttractors()) {
			getWidths.accept(as.behavior);
		}

		// Sorting then reversing yields descending order, which the spread filter relies on.
		Collections.sort(useRadii);
		Collections.reverse(useRadii);
		//now filter out radii that are not within "desired spread" of each other
		List<Double> spreadFilteredRadii = new ArrayList<>();
		// Keeps the largest radius, then each radius more than spread below the last kept one.
		// Example: spread 0.05 and radii 0.30, 0.28, 0.24, 0.20 keep 0.30 and 0.24. The caller's
		// list is sorted and extended in place.
		double max = useRadii.get(0);
		spreadFilteredRadii.add(max);
		for(double r : useRadii) {
			if(max - r > spread) {
				spreadFilteredRadii.add(r);
				max = r;
			}
		}
		LOGGER.log(Level.FINER, "Trimming meshes using " + spreadFilteredRadii.size() + " radii..."); 
		LOGGER.log(Level.FINER, Arrays.toString(spreadFilteredRadii.toArray()));
		getMesh().shrinkInternalEdgesFromBoundary(spreadFilteredRadii);
		LOGGER.log(Level.FINER, "Done trimming meshes");
	}

	public boolean isValid() {

		// Checks that each door node is registered in d_doorNodes with its queue in d_doors, and
		// each stair node in d_stairNodes; with assertions on, a failure stops at the assert
		// instead of returning false.
		for (ANode n : d_nodes) {
			if (n.isDoor() && !d_doorNodes.contains(n)) {
				assert false;
				return false;
			}
			if (n.isDoor() && !d_doors.contains(n.doorQueue)) {
				assert false;
				return false;
			}
			if (n.stairData != null && !d_stairNodes.contains(n)) {
				assert false;
				return false;
			}
		}

		return true;
	}

	protected Map<Integer, ANode> getAnimNodes() {
		// Built once from nodes with an animation id of zero or more; when two nodes share an id,
		// the later one wins.
		if (d_animatedNodesCache == null) {
			this.d_animatedNodesCache = new HashMap<>();
			for (ANode n : d_nodes) {
				if (n.getAnimationId() >= 0) {
					d_animatedNodesCache.put(n.getAnimationId(), n);
				}
			}
		}
		return d_animatedNodesCache;
	}

	public ANode getAnimatedNode(int animId) {
		return getAnimNodes().get(animId);
	}

	public void addNode(ANode n) {
		d_nodes.add(n);
	}

	/**
	 * The node must already be added with addNode and be a door; its queue and node are recorded
	 * together.
	 */
	public void registerDoor(ANode node) {
		assert d_nodes.contains(node);
		assert node.isDoor();
		d_doors.add(node.doorQueue);
		d_doorNodes.add(node);
	}

	public void registerStair(ANode node) {
		assert d_nodes.contains(node);
		assert node.stairData != null;
		d_stairNodes.add(node);
	}

	public List<ANode> getNodes() {
		return d_nodes;
	}

	public List<ANode> getDoorNodes() {
		return d_doorNodes;
	}

	public List<ANode> getStairNodes() {
		return d_stairNodes;
	}

	/**
	 * Also reserves the occupant's id, so getNextOccId skips it.
	 */
	public void addOcc(Occupant occ) {
		d_occs.add(occ);
		registerOccId(occ.id);
	}

	/**
	 * Places the occupant through OccAdder, applies every profile property except the name, then
	 * runs preMutate. A null from placement or a failed validAfterMutate returns null before
	 * helper.finish, so finish runs only for accepted occupants.
	 */
	public Occupant createOcc(final OccProfileSim profile, final BehaviorSim behavior, final Consumer<? super Occupant> preMutate, final long occId,
			final Point3d startPos, final Random rand, final String avatar, final Predicate<Occupant> validAfterMutate) {
		final OccAdder helper = new OccAdder(this.getMesh());
		final Occupant occ = helper.add(avatar, occId, occId, profile, behavior, startPos, this);
		if (occ == null) {
			return null;
		}

		profile.applyToOcc(occ, rand, occId, Filters.reject(OccProfileSim.PROP_NAME), this);

		preMutate.accept(occ);

		if (!validAfterMutate.test(occ)) {
			return null;
		}

		helper.finish(this);

		return occ;
	}

	/**
	 * Order matters: agents exist before the minimum area and tri flags read them, node areas use
	 * density_max, blockages are assigned before speed modifiers are updated last. hook.check
	 * between steps can abort with CancellationException.
	 */
	public void init(final ITaskProgress hook) throws CancellationException {
		createAgents();
		hook.check();
		createCamAgents();
		initMinOccArea();
		hook.check();
		updateNodeArea(d_param.density_max);
		hook.check();
		initTriFlags();
		initTriBlockages();
		hook.check();
		if (getParams().smvDataEnable){
			String smvDataFilePath = getParams().smvDataFilePath;
			File smvFile = null;
			if (smvDataFilePath != null){
				// A relative SMV path is resolved against the params directory; a null result is
				// logged and leaves FDS integration off.
				smvFile = IOUtil.resolvePath(smvDataFilePath,
						new File(getParams().dir),true);
			}
			if (smvFile != null){
				if (!Objects.equals(smvDataFilePath,smvFile.getPath())){
					LOGGER.log(Level.INFO, String.format("SMV input file [%s] resolved as [%s].",
							smvDataFilePath,smvFile.getPath()));
				}
				// createSmvDataLink returns null when building fails, which leaves the link unset.
				setFdsOutputData(createSmvDataLink(smvFile));
			} else {
				LOGGER.log(Level.SEVERE, "File not found: " + smvDataFilePath);
				LOGGER.log(Level.SEVERE, "FDS output integration disabled.");
			}
		}
		d_occEnvData.init(this);
		hook.check();
		d_elevatorModel.init();
		hook.check();
		
		if(!d_param.reactive_steering) {
			// every door queues
			for (ANode n : d_doorNodes) {
				d_queuingDoors.add(n);
			}
			hook.check();
		} else {
			for(final ANode n : d_doorNodes) {
				if(n.doorQueue.isQueueable(this, DoorDir.POSITIVE) || n.doorQueue.isQueueable(this, DoorDir.NEGATIVE)) {
					d_queuingDoors.add(n);
				}
			}
			hook.check();
		}
		
		//tags. get all base tags.
		for(ANode n : d_nodes) {
			d_nodeTags.addAll(n.getOccTags());
		}
		hook.check();
		for (AttractorSim as : d_allAttractors) {
			hook.check();
			// Gathers tag references from every goal of each attractor's flattened behavior.
			final Consumer<Tag> t = d_attractorTags::add;
			for(IGoal goal : as.behavior.deepFlatten()) {
				hook.check();
				goal.getTagRefs(t);
			}
			
		}

		Tri[] tris = d_geomMesh.getTris();
		for(Tri t : tris) {
			t.updateSpeedModifier(this);
		}
		hook.check();
	}

	/**
	 * First maps each tri, by its index in the mesh array, to the set of blockages covering it.
	 * Tris whose sets match as map keys then share one list, and a single blockage becomes a
	 * singleton list. Example: tris 3 and 7 both covered by B1 and B2 get the same list instance.
	 * Tris with no blockage are left untouched.
	 */
	private void initTriBlockages() {
		final LinkedIdentityHashMap<Tri, Set<Blockage>> mb = new LinkedIdentityHashMap<Tri,Set<Blockage>>();
		Tri[] tris = getMesh().getTris();
		for(Blockage distinctB : this.getBlockages()) {
			for(int tId : distinctB.tris) {
				Tri t = tris[tId];
				Set<Blockage> s = mb.computeIfAbsent(t, K -> new LinkedIdentityHashSet<>());
				s.add(distinctB);
			}
		}
		//Tris with equal blockage sets share one list.
		HashMap<Set<Blockage>, List<Blockage>> blockageListSets = new HashMap<>();
		for(Map.Entry<Tri, Set<Blockage>> e : mb.entrySet()) {
			final List<Blockage> bs = blockageListSets.computeIfAbsent(e.getValue(),
					blockagesForTri -> blockagesForTri.size() == 1 ? Collections.singletonList(blockagesForTri.iterator().next()) : new ArrayList<>(blockagesForTri)
					);
			e.getKey().setBlockages(bs);
		}
	}

	private void initTriFlags() {
		// Margin is the largest radius plus one step of travel over agents and sources, with a
		// step of 1.0 in realtime mode. Example: radius 0.25, max speed 1.5 and dt 0.025 give
		// 0.2875. The mesh evaluates the supplier when it needs it.
		DoubleSupplier flagMargin = () -> {
			double pathRadius = 0;
			//get maximum safety distance that an agent may "care" about, across entire sim.
			double dt = getParams().realtime ? 1.0 : getParams().dt_init;
			for (final OccAgent a: getAgents()) {
				final double vel = a.getMaxVelRangeEver()[1];
				final double rad = a.getRadiusRangeEver(true)[1] + vel * dt; 
				if (rad > pathRadius) {
					pathRadius = rad;
				}
			}

			for(final OccSource s : getOccSources()) {
				final double vel = s.getMaxVel();
				final double mazGeomRad = s.getMaxGeomRadius();
				final double rad = mazGeomRad + vel * dt;
				if (rad > pathRadius) {
					pathRadius = rad;
				}
			}

			return pathRadius;
		};
		getMesh().initTriFlags(flagMargin);
	}
	
	private void initMinOccArea(){
		// Zero or negative areas are ignored; if nothing positive is found, the result stays
		// positive infinity.
		double area = Double.POSITIVE_INFINITY;
		for (OccAgent oi : getAgents()){
			double a = oi.getOcc().bodyShape.getProjectedArea();
			if (a > 0){
				area = Math.min(area, a);
			}
		}
		for (OccSource os : getOccSources()){
			for (OccProfileSim osp : os.getProfiles()){
				OccProfileSim$IShapeGen shape =
						osp.getProperty(OccProfileSim.PROP_SHAPE);
				double a = shape.getProjectedArea(true,false);
				if(a > 0){
					area = Math.min(area, a);
				}
			}
		}
		d_minOccArea = area;
	}

	/**
	 * Registers one sensor per data quantity, labelled with its name and unit in brackets; any
	 * exception is logged and null returned.
	 */
	private KbLink createSmvDataLink(File smvFile) {
		try {
			DataFinderSmvPlot3d source = new DataFinderSmvPlot3d(smvFile);
			DataInquisitor dataLib = new DataInquisitor(source);
			KbLink dsf = new KbLink(dataLib);
			for (Quantity q : dataLib.getQuantities()){
				dsf.addSensor(new SensorInfo(q, String.format("%s (%s)",
						q.friendlyName, q.unit)));
			}
			return dsf;
		} catch (Exception e){
			LOGGER.log(Level.SEVERE, e.toString(), e);
			return null;
		}
	}

	/**
	 * Node area is the sum of its tri areas; in SFPE mode, stairs lose their boundary-layer strip
	 * and every node gets the maximum density before its maximum occupant count is updated.
	 */
	private void updateNodeArea(double maxDensity) {
		for (final ANode n : getNodes()) {
			double area = getArea(n.getMesh());
			//for stairs, remove the boundary layer area.
			if (!d_param.reactive_steering && n.stairData != null) {
				area = area - getBoundaryLayerArea(n.getMesh(), d_param.boundary_layer);
			}
			n.setArea(area);
			if (!d_param.reactive_steering) {
				n.setMaxOccDensity(maxDensity, false);
			}
			n.updateMaxOccCount(false);
		}
	}

	private double getArea(List<Tri> tris) {
		double area = 0.0;
		for (Tri t : tris) {
			area += t.getArea();
		}
		return area;
	}

	/**
	 * Calculates the width*length of an approximated boundary layer.
	 * 
	 * @param tris
	 * @param rad
	 */
	private double getBoundaryLayerArea(List<Tri> tris, double rad) {
		// Approximates the strip as depth times total boundary-edge length. Example: boundary
		// edges of 4 m and 2 m with depth 0.15 give 0.9.
		double length = 0;
		for (final Tri t : tris) {
			for (WingedEdgeUse eu : t.eu) {
				if (eu.wedge.isBoundary()) {
					length += eu.wedge.base.n1.p.distance(eu.wedge.base.n2.p);
				}
			}
		}
		return rad * length;
	}

	public void addMetaData(Object meta) {
		d_meta.add(meta);
	}

	public List<Object> getMetaData() {
		return d_meta;
	}

	public double getMinOccArea() {
		return d_minOccArea;
	}

	public boolean hasQueueingDoors() {
		return !d_queuingDoors.isEmpty();
	}

	public Set<ANode> getQueuingDoors() {
		return d_queuingDoors;
	}

	public boolean isQueueingDoor(ANode door) {
		return d_queuingDoors.contains(door);
	}

	protected void createAgents() {
		for (Occupant occ : d_occs) {
			// Builds one agent per occupant in list order; createAgent adds each to the finder
			// only when handle_collisions is set.
			createAgent(occ, false);
		}
	}

	public OccAgent createAgent(Occupant occ, final boolean addNewAgentsToFinder) {
		// A debug map is created only while real debug props are installed.
		if (!getProps().isNull()) {
			occ.dbgProps = Collections.synchronizedMap(new HashMap<>());
		}

		OccAgent agent = new OccAgent(this, d_param, occ);

		d_agents.add(agent);
		d_allAgentsEver.put(agent.getId(), agent);
		if (d_param.handle_collisions) {
			d_occFinder.update(agent, d_dt);
		}

		return agent;
	}

	public List<OccAgent> getAgents() {
		return d_agents;
	}

	/**
	 * Returns all agents ever created, including finished ones.
	 */
	public Collection<OccAgent> getAllAgentsEver() {
		return d_allAgentsEver.values();
	}

	public OccAgent getAgent(int id) {
		return d_allAgentsEver.get(id);
	}

	public OccAgent getAgent(Occupant id) {
		return d_allAgentsEver.get(id.id);
	}

	public void pruneFinishedAgents() {
		// prune
		for (int i = d_agents.size() - 1; i >= 0; i--) {
			if (d_agents.get(i).isDone()) {
				d_agents.remove(i);
			}
		}
	}

	/**
	 * Unlike pruning, this also erases the agents from the history map, so completion results no
	 * longer include them.
	 */
	public void invalidateAgents(Collection<OccAgent> aParam) {
		d_agents.removeAll(aParam);
		d_allAgentsEver.keySet().removeAll(theUtil.map(aParam, a -> a.getId()));
	}

	/**
	 * Throws if the point is off the mesh. The new occupant uses the shared controlled profile, an
	 * id from getNextOccId that addOcc then reserves, and is initialised at once.
	 */
	public OccAgent addControlledAgent(String name, String gltfAvatar, Point3d pos, double radius, double maxVel,
			Vector3d orient) {
		Tri start = getMesh().getTri(pos);
		if (start == null) {
			throw new IllegalArgumentException(
					String.format("The point (%.2f, %.2f, %.2f) does not lie on the simulation mesh.", pos.x, pos.y, pos.z));
		}

		int id = getNextOccId();
		List<IGoal> goals = new ArrayList<>();
		//always begin with controlled occ goal
		goals.add(ControlledOccGoal.INSTANCE);
		BehaviorSim behavior = new BehaviorSim("controlled", null, goals);

		Occupant agent = new Occupant(id, name, 0L, 0L, s_controlledProfile, behavior, start, pos, this.getCurrentSimTime());
		agent.avatar = gltfAvatar;
		// Replaces the body with a cylinder at pos, keeping the default body's height.
		agent.bodyShape = new CylinderShape(pos, radius, radius, agent.bodyShape.getHeight(), orient, id);
		agent.maxVel = (float)maxVel;
		agent.accelFactor = 2; 

		// constant speed factors on all terrain, no oneway door restrictions.
		ConstFunction1d fixedSpeed = new ConstFunction1d(1);
		SlopeSpeed ss = new SlopeSpeed(fixedSpeed, fixedSpeed,fixedSpeed, fixedSpeed);
		agent.fundamental = fixedSpeed;
		agent.stairSpeed = agent.rampSpeed = ss;
		agent.obeyOnewayDoors = false;
		agent.movingTerrainPref = EscalatorPreference.WALK;
		agent.orient = orient;
		agent.compRestrictions = new OccProfileSim$CompRestrictions();

		this.addOcc(agent);

		OccAgent oa = this.createAgent(agent, false);

		oa.init(this, getParams());
		return oa;
	}

	public int getNextOccId() {
		// Searches upward from the current occupant count for the first id not reserved, and does
		// not reserve it. Example: ids 0, 1 and 2 used plus 4 reserved give 3; with four occupants
		// the search starts at 4 and returns 5.
		return d_occIds.nextClearBit(d_occs.size());
	}

	public int generateOccId() {
		int id = getNextOccId();
		registerOccId(id);
		return id;
	}

	public void registerOccId(final int id) {
		d_occIds.set(id);
	}

	public List<Occupant> getOccs() {
		return Collections.unmodifiableList(d_occs);
	}

	public List<Blockage> getBlockages() {
		return d_blockages;
	}

	public Set<String> getBlockageNames() {
		return getBlockageMap().keySet();
	}

	public List<Blockage> getBlockages(String name) {
		List<Blockage> l = getBlockageMap().get(name);
		return l == null ? Collections.emptyList() : l;
	}

	protected Map<String, List<Blockage>> getBlockageMap(){
		// Groups blockages by name in first-seen order; addBlockage drops the cache so it is
		// rebuilt.
		if (d_blockageNameCache == null) {
			d_blockageNameCache = new LinkedHashMap<>();
			for (Blockage b : d_blockages) {
				List<Blockage> blocks = d_blockageNameCache.get(b.name);
				if (blocks == null) {
					blocks = new ArrayList<>();
					d_blockageNameCache.put(b.name, blocks);
				}
				blocks.add(b);
			}
		}
		return d_blockageNameCache;
	}

	public void addBlockage(Blockage b) {
		d_blockages.add(b);
		d_blockageNameCache = null;
	}

	public List<QBaseQueue> getBaseQueues() {
		return d_baseQueues;
	}

	public int getBaseQueueSize() {
		return d_baseQueues.size();
	}

	public void addBaseQueue(QBaseQueue q) {
		d_baseQueues.add(q);
	}
	
	public List<QMetaQueue> getMetaQueues() {
		return d_metaQueues;
	}

	public void addMetaQueue(QMetaQueue q) {
		d_metaQueues.add(q);
	}

	public void updateBaseQueues(double t) {
		for (QBaseQueue q : d_baseQueues) {
			q.update(this, t);
		}
	}

	public void updateTrimmedMeshes() {
		if (d_dirtyShrinkEdges.isEmpty()) {
			return;
		}

		// Sorting by edge id fixes the reshrink order regardless of the order edges were marked.
		ArrayList<WingedEdge> mustShrink = new ArrayList<WingedEdge>(d_dirtyShrinkEdges);
		Collections.sort(mustShrink, (a, b) -> Integer.compare(a.id, b.id));

		d_geomMesh.reshrinkEdgesFromBoundary(this, mustShrink);

		d_dirtyShrinkEdges.clear();
	}

	public List<Camera> getCameras() {
		return d_cameras;
	}

	public void addCamera(Camera c) {
		d_cameras.add(c);
	}

	protected void createCamAgents() {
		for (Camera c : d_cameras) {
			createCamAgent(c);
		}
	}

	public CameraAgent createCamAgent(Camera c) {
		CameraAgent agent = new CameraAgent(c);
		d_camAgents.add(agent);
		return agent;
	}

	public List<CameraAgent> getCameraAgents() {
		return d_camAgents;
	}

	public Map<Long, AnimatedGeom> getAnimatedGeoms() {
		return d_animGeoms;
	}

	public void addAnimatedGeom(AnimatedGeom geom) {
		d_animGeoms.put(geom.resultsId, geom);
	}

	public List<MeasurementRegion> getDensityRegions() {
		return d_densityRegions;
	}

	public void addDensityRegion(MeasurementRegion region) {
		d_densityRegions.add(region);
	}

	public int getNextAppearanceModId() {
		//removing a mod keeps its bit set, so ids are not reused.
		return d_appModIds.nextClearBit(0);
	}

	public void addAppearanceMod(AppearanceMod mod) {
		d_appearanceMods.add(mod);
		d_appModIds.set(mod.id);
	}

	public void removeAppearanceMod(AppearanceMod mod) {
		d_appearanceMods.remove(mod);
	}

	public List<AppearanceMod> getAppearanceMods() {
		return d_appearanceMods;
	}

	public int getNextObscurationId() {
		return d_obscurationIds.nextClearBit(0);
	}

	public void addObscuration(Obscuration ob) {
		// The id cache is updated only if getObscuration has already built it.
		d_obscurations.add(ob);
		d_obscurationIds.set(ob.id);
		if (d_obscurationIdCache != null) {
			d_obscurationIdCache.put(ob.id, ob);
		}
	}

	public void removeObscuration(Obscuration ob) {
		d_obscurations.remove(ob);
		if (d_obscurationIdCache != null) {
			d_obscurationIdCache.remove(ob.id);
		}
	}

	public List<Obscuration> getObscurations() {
		return d_obscurations;
	}

	public Obscuration getObscuration(int id) {
		if (d_obscurationIdCache == null) {
			d_obscurationIdCache = new HashMap<>();
			for (Obscuration o : d_obscurations) {
				d_obscurationIdCache.put(o.id, o);
			}
		}
		return d_obscurationIdCache.get(id);
	}

	public void updateDoors(double dt) {
		// The shuffler has a fixed seed, so the random door order repeats from run to run. Each
		// pass reshuffles and repeats only the doors still queuing, until every door reports done.
		if (d_queuingDoors.isEmpty()) {
			return;
		}
		/*
		 * Doors are updated in random order, so no door gets an advantage
		 * in tie-breaking during queue resolution.
		 * Doors still queuing are updated again until none are left.
		 */
		List<ANode> toUpdate = new ArrayList<>(d_queuingDoors);
		while (!toUpdate.isEmpty()) {
			Collections.shuffle(toUpdate, Q_SHUFFLER);
			List<ANode> nextUpdate = new ArrayList<>();
			for (ANode n : toUpdate) {
				DoorQueue dq = n.doorQueue;
				if (!dq.updateQueue(this, dt)) {
					//still queuing, add the door for next iteration
					nextUpdate.add(n);
				}
			}
			toUpdate = nextUpdate;
		}
	}

	public CycleBreaker getCycleBreaker() {
		return d_cycleBreaker;
	}

	@Override
	public String toString() {
		// Reads every declared field by reflection, including static and transient ones; HashMap
		// output order is not defined.
		Map<String, Object> data = new HashMap<>();
		for (Field f : this.getClass().getDeclaredFields()) {
			String name = f.getName();
			f.setAccessible(true);
			try {
				Object val = f.get(this);
				data.put(name, val);
			} catch (IllegalArgumentException e) {
				LOGGER.log(Level.SEVERE, e.toString(),e);
			} catch (IllegalAccessException e) {
				LOGGER.log(Level.SEVERE, e.toString(),e);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			sb.append(entry.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	public void setAssistedEvacTeams(Collection<AssistedEvacTeam> teams) {
		d_assistedEvacuationData = new ArrayList<>(teams);
	}

	public List<AssistedEvacTeam> getAssistedEvacTeams() {
		return d_assistedEvacuationData;
	}

	public void addOccupantGroups(Collection<OccGroup> groups) {
		// Groups start out null and are created on first add, so the getter returns null until
		// then.
		if (d_occupantGroups == null) {
			d_occupantGroups = new ArrayList<>();
		}
		d_occupantGroups.addAll(groups);
	}

	public List<OccGroup> getOccupantGroups() {
		return d_occupantGroups;
	}

	public void setOccupantGroupTypes(Collection<OccGroupType> types) {
		d_occupantGroupTypes = new ArrayList<>(types);
	}

	public List<OccGroupType> getOccupantGroupTypes() {
		return d_occupantGroupTypes;
	}

	public void addOccSource(final OccSource source) {
		d_occSources.add(source);
	}

	public List<OccSource> getOccSources(){
		return d_occSources;
	}

	public Collection<OccSource> getActiveOccSources(){
		// A source counts as active until it reports finished at the current sim time.
		return theUtil.filter(d_occSources, s->!s.isFinished(d_simTime));
	}

	/**
	 * Gets a list of occs that are clipping boundaries or overlapping other agents.
	 * @param occs
	 * @param checkWalls
	 * @param checkOverlaps
	 */
	public List<Occupant> getInvalidOccs(final List<Occupant> occs, boolean checkWalls, boolean checkOverlaps){
		// Collects occupants failing isOccValid, keeping input order.
		final List<Occupant> r = new ArrayList<>();
		for(Occupant o : occs) {
			if(!isOccValid(o, checkWalls, checkOverlaps)) {
				r.add(o);
			}
		}
		return r;
	}

	/**
	 * The first boundary or agent hit ends the check by throwing from the callback.
	 */
	public boolean isOccValid(final Occupant occ, boolean checkWalls, boolean checkOverlaps) {
		final boolean[] r = new boolean[] {true};
		try {
			testOccLocation(occ, checkWalls, checkOverlaps, a -> {
				r[0] = false;
				throw new CancellationException();
			});
		}catch(CancellationException ce) {

		}
		return r[0];
	}

	/**
	 * Passes every boundary edge and every other agent that the occupant overlaps at its location.
	 * 
	 * @param occ
	 * @param checkBoundaries
	 * @param checkTerrain
	 * @param result
	 */
	public void testOccLocation(final Occupant occ, boolean checkBoundaries, boolean checkTerrain, final Consumer<Object> result) {
		// Uses the geometric collision shape at the occupant's own location.
		if (checkBoundaries) {
			getOverlappingBoundaries(occ, OccAgent.getGeomCollisionShape(occ, this, occ.loc, false, true), 0, result);
		}
		if(checkTerrain) {
			//overlapping occs must have overlapping shapes.
			getOverlappingOccs(occ, new Point3d(occ.loc), result);
		}
	}

	public boolean clipsBoundary(final Occupant occ) {
		return this.clipsBoundary(occ, OccAgent.getGeomCollisionShape(occ, this, occ.loc, false, true));
	}

	public boolean clipsBoundary(final Occupant occ, final IAgentBodyShape bodyShape) {
		return clipsBoundary(occ, bodyShape, 0.0);
	}

	public boolean clipsBoundary(final Occupant occ, final IAgentBodyShape bodyShape, final double epsilon) {
		// The first boundary edge found ends the search by throwing from the callback.
		final boolean[] r = new boolean[] {false};
		try {
			getOverlappingBoundaries(occ, bodyShape, epsilon, o -> {
				r[0] = true;
				throw new CancellationException();
			});
		}catch(CancellationException e) {}
		return r[0];
	}

	public void getOverlappingBoundaries(final Occupant occ, final IAgentBodyShape bodyShape, final double epsilon, final Consumer<? super WingedEdge> edgeConsumer) {
		// Candidate boundary edges come from the mesh within the shape's enclosing radius.
		// Cylinders pass edges closer than that radius, compared squared with tolerance epsilon or
		// 1e-12 when epsilon is zero; polygons pass edges whose segment meets the polygon. Shapes
		// of other types pass no edges.
		final double maxRadius = bodyShape.getEnclosingRadius();
		final List<EdgeDist> localBoundaryEdges = getMesh().getCloseBoundaries(occ.tri, occ.loc, occ.curNode, maxRadius, Filters.acceptAll(PathChange.class));

		if(bodyShape instanceof CylinderShape) {
			double mRSq = maxRadius * maxRadius; 
			for(EdgeDist d : localBoundaryEdges) {
				if(theUtil.lt(d.distSq, mRSq, epsilon == 0 ? 1e-12 : epsilon)) {
					edgeConsumer.accept(d.edge);
				}
			}
		}
		if(bodyShape instanceof PolygonShape) {
			Point3d[] points = ((PolygonShape)bodyShape).getPoints();
			for(EdgeDist d : localBoundaryEdges) {
				if(Inter.isectLineSegPoly(d.edge.p1(), d.edge.p2(), points, epsilon)) {
					edgeConsumer.accept(d.edge);
				}
			}
		}
	}

	/**
	 * return if there are no active occsources.
	 */
	public boolean checkOccSourcesFinished() {
		// Returns true when there are no sources at all.
		for (OccSource os : d_occSources) {
			if (os.isFinished(getCurrentSimTime()) == false) {
				return false;
			}
		}
		return true;
	}

	public Map<SlopeSpeed, SlopeSpeed> getSlopeSpeedMap(){
		return d_slopeSpeedMap;
	}

	public synchronized ExecutorService getGroupExecutorWorker(){
		// Created once under the lock. The cleaner action captures only the executor, not this KB,
		// so the KB can become unreachable and trigger the shutdown.
		if (d_movementGroupExecutor == null){
			d_movementGroupExecutor = Executors.newFixedThreadPool(Engine.getNumProcThreads());
			final ExecutorService doomed = d_movementGroupExecutor;
			Cleaner.create().register(this, () -> doomed.shutdown());
		}
		return d_movementGroupExecutor;
	}

	public void addScript(final String path) {
		d_scripts.add(path);
	}

	public List<String> getScripts(){
		return Collections.unmodifiableList(d_scripts);
	}

	/**
	 * The package-private constructor keeps creation of tokens within this package.
	 */
	public static class KbExclusive {
		KbExclusive() {
		}
	}
}
