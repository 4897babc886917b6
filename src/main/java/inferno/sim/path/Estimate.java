/*
 * Estimates path distances from doors to goals for the simulation, and keeps per-door queue
 * estimates of the agents heading toward each door. init must run first: it finds the smallest
 * occupant radius, which every path search uses as clearance, and builds one DoorQueueEstimate per
 * door plus distance fields keyed by room and door. doorToGoalDistance samples points along a
 * door, runs a path search from each sample on a private worker pool, and folds the results into a
 * DoorToGoalValue. Results for static goals are memoized until resetDoors clears them.
 * updateDoorQueues refills the queues from each active agent's current target door and then
 * finishes all queues in parallel on the KB thread pool.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.DoorGeom;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.SplitDoor;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.elevator.ElevatorLevel;
import inferno.geom.IValueField;
import inferno.geom.NaiveDistanceField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.KB.KbExclusive;
import inferno.sim.OccAgent;
import inferno.sim.occsource.OccSource;
import inferno.sim.path.PathChange$Type;
import inferno.sim.path.PathGen.IPathGoal;
import inferno.sim.path.PathGen.IPathResult;
import inferno.sim.path.PathGen.PointGoal;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.CompletedFuture;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.mtproc.MTListProcessor;
import thunderheadeng.util.mtproc.MTProcessor.IProc;
import thunderheadeng.util.mtproc.MTProcessor.Schedule;
import thunderheadeng.util.theUtil;

public class Estimate implements Serializable {
	private static final long serialVersionUID = 1;

	/**
	 * Spacing between sampled points along a door in doorToGoalDistance, in the door's length
	 * units. It is read from a system property and defaults to 1, so smaller values give more
	 * samples and more path searches.
	 */
	public static final double DOOR_SEG_TOL = theUtil.getSystemDouble("Estimate.DOOR_SEG_TOL", 1);
	/**
	 * When this system property is set, searches made with quick true (the no-revisit retry) first
	 * run a cheap reachability test and give up early if it reports no path.
	 */
	public static final boolean QUICK_FAIL = theUtil.testSystemProp("Estimate.quickFail");

	final KB d_kb;
	/**
	 * Smallest body radius over all occupants and occupant sources, set by init. It is the
	 * clearance for every path search and for door shortening, and it stays Double.MAX_VALUE if
	 * there are neither.
	 */
	private double d_radiusMin;
	/**
	 * One queue estimate per door node, keyed by identity and filled in init; its insertion order
	 * fixes the order of d_doorQueueList.
	 */
	private final Map<ANode, DoorQueueEstimate> d_doorQueues;
	/**
	 * Built lazily on the first updateDoorQueues call; being transient, it is rebuilt on the next
	 * call after deserialization.
	 */
	private transient List<DoorQueueEstimate> d_doorQueueList;
	private transient MTListProcessor<DoorQueueEstimate> d_doorQueueProcessor;
	/**
	 * Futures for static goals keyed by door, goal, origin and filter; access is guarded by
	 * synchronizing on the map itself.
	 */
	protected Map<Estimate.DoorToGoalKey, Estimate.DoorToGoalPair> memo_doorToDoorDistance;
	/**
	 * Distance fields keyed by (room or elevator node, door), filled only by init.
	 */
	private Map<Pair<ANode, ANode>, IValueField<Vector3d>> d_distanceFieldMap;
	/**
	 * Runs the per-sample searches and the tasks that combine them; transient, so readObject
	 * creates a new one.
	 */
	private transient ExecutorService d_workerExecutor = null;

	public Estimate(KB kb) {
		d_kb = kb;
		d_doorQueues = new LinkedIdentityHashMap<ANode, DoorQueueEstimate>();
		memo_doorToDoorDistance = new HashMap<Estimate.DoorToGoalKey, Estimate.DoorToGoalPair>();
		d_distanceFieldMap = new HashMap<Pair<ANode, ANode>, IValueField<Vector3d>>();
		d_workerExecutor = createWorkerExecutor(this);
	}
	private static ExecutorService createWorkerExecutor(final Estimate e) {
		// At least two threads, even when the engine reports fewer processing threads.
		final ExecutorService workerExecutor = Executors.newFixedThreadPool(Math.max(2, Engine.getNumProcThreads()));
		// The cleanup action captures only the pool, not e, so registering it does not keep the
		// Estimate reachable; the pool is shut down once the Estimate becomes phantom reachable.
		Cleaner.create().register(e, () -> workerExecutor.shutdown());
		return workerExecutor;
	}
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The transient pool is null after default deserialization, so a new pool is created and
		// registered for cleanup.
		d_workerExecutor = createWorkerExecutor(this);
	}

	public KB getKB() {
		return d_kb;
	}

	public void resetDoors(KbExclusive reason) {
		// The exclusive-access token is only checked for non-null. Every memoized future is
		// dropped, so later calls recompute; distance fields and queues are left as they are.
		Objects.requireNonNull(reason);
		memo_doorToDoorDistance.clear();
	}

	public void init() {
		// Starts at MAX_VALUE so the first radius seen replaces it.
		d_radiusMin = Double.MAX_VALUE;
		for (Occupant occ : d_kb.getOccs())
			d_radiusMin = Math.min(d_radiusMin, occ.bodyShape.getGeomRadius());
		for (OccSource os : d_kb.getOccSources())
			d_radiusMin = Math.min(d_radiusMin, os.getMinGeomRadius());

		// For an elevator transport node, maps (node, door) to a field toward each door leading
		// out of the pickup room of every level of that elevator. Null rooms and non-transport
		// rooms are ignored.
		Consumer<ANode> add = n -> {
			if (n == null || !n.isTransportNode())
				return;
			for (ElevatorLevel el : n.getElevatorLevel().getElevator().getLevels())
				for (ANode door: el.pickupNode.getDoorsOutOfRoom())
					d_distanceFieldMap.put(new Pair<>(n, door), new NaiveDistanceField(door.getDoorEdges()));
		};

		for (ANode door : d_kb.getDoorNodes()) {
			d_doorQueues.put(door, new DoorQueueEstimate(d_kb, door));

			final ANode r1 = door.doorQueue.getR1(), r2 = door.doorQueue.getR2();

			// A door with no edges gets no field, so getDistanceField for it would fail its
			// assert.
			if (!door.getDoorEdges().isEmpty()) {
				// Create distance fields for this door node
				final NaiveDistanceField nc = new NaiveDistanceField(door.getDoorEdges());
				if (r1 != null)
					d_distanceFieldMap.put(new Pair<>(r1, door), nc);
				if (r2 != null)
					d_distanceFieldMap.put(new Pair<>(r2, door), nc);
			}

			add.accept(r1);
			add.accept(r2);
		}
	}

	public void pauseWorkers() { }
	public void resumeWorkers() { }

	/** Wait for all agents' doorQueues to be set to current information. */
	public void updateDoorQueues() throws ExecutionException {
		// Every queue is cleared before agents are re-added, so an agent counts only toward its
		// current target door and direction.
		for (DoorQueueEstimate e : d_doorQueues.values())
			e.reset(d_kb);
		for (OccAgent a : d_kb.getActiveAgents()) {
			final PathFollow pf = a.getPathFollow();
			if (pf == null || pf.getPath() == null)
				continue;
			final Pair<ANode, DoorDir> p = pf.getPath().getTargetDoor();
			if (p == null)
				continue;
			final DoorQueueEstimate.OccQueue q = getQueue(p.v1).getQueue(p.v2);
			final double remaining = pf.getRemainingKnownDistance(a);
			// Agents whose remaining known distance is infinite or NaN are left out of every
			// queue.
			if (!Double.isFinite(remaining))
				continue;
			q.add(a, remaining);
		}

		// The list snapshot and the processor are made once and then reused, so the list holds the
		// queues that existed at the first call.
		if (d_doorQueueList == null)
			d_doorQueueList = new ArrayList<>(d_doorQueues.values());
		if (d_doorQueueProcessor == null) {
			d_doorQueueProcessor = new MTListProcessor<DoorQueueEstimate>(
				Engine.getNumProcThreads(), Schedule.DYNAMIC, d_kb.getThreadPool());
			d_doorQueueProcessor.setList(d_doorQueueList);
		}
		// The finish step of each queue is spread over the KB thread pool with dynamic scheduling.
		d_doorQueueProcessor.process(new IProc<DoorQueueEstimate>() {
			@Override
			public void process(DoorQueueEstimate item, int index, int numThreads) {
				item.finish(d_kb);
			}
		});
	}

	public DoorQueueEstimate getQueue(final ANode door) {
		assert door != null && door.isDoor();
		// Returns null for any node that init did not register.
		return d_doorQueues.get(door);
	}

	/** Returns the distance field towards door for travel from room src. */
	public IValueField<Vector3d> getDistanceField(final KB kb, final ANode src, final ANode door) {
		// Only entries made in init exist; the kb argument is not consulted.
		final Pair<ANode, ANode> p = new Pair<>(src, door);
		final IValueField<Vector3d> res = d_distanceFieldMap.get(p);
		assert res != null;
		return res;
	}

	private static boolean canCrossDoor(final ANode origin, final WingedEdge door, Predicate<PathChange> pathFilter) {
		// Picks the triangle on the far side of the edge from origin: t2 if the edge's first node
		// is origin, otherwise t1. The filter then decides whether crossing into that triangle is
		// allowed.
		final Tri tri = door.getNode1() == origin ? door.t2 : door.t1;
		return pathFilter.test(new PathChange(tri, door));
	}

	public Future<DoorToGoalValue> doorToPointDistance(final Mesh mesh, final ANode door, ITpSource goal, final ANode origin, Predicate<PathChange> pathFilter) {
		assert origin == null || door.isAdjacent(origin);

		final IPathGoal g = new PointGoal(goal);
		// If no door edge can be crossed from origin, the result is an already completed no-path
		// value, and neither the memo nor the pool is used.
		if (door.getDoorEdges().stream().anyMatch(e -> canCrossDoor(origin, e, pathFilter)))
			return doorToGoalDistance(door, g, origin, pathFilter);
		return new CompletedFuture<>(DoorToGoalValue.noPath(door, g));
	}

	private PointToGoalDist pointToGoalDistanceImpl(final WingedEdge door, final double t,
			final boolean quick, final IPathGoal goal, Predicate<PathChange> pathFilter) {
		// t is a parameter along this single edge's base line, not along the whole door.
		final Point3d pt = door.base.get(t);
		// Find starting triangle
		final Tri tri = door.t1 != null ? door.t1 : door.t2;
		if (QUICK_FAIL && quick && PathGen.quickTestPath(d_kb.getMesh(), tri, door, null, pt, goal, d_radiusMin, pathFilter) == PathGen.QuickTestResult.NO_PATH)
			return null;
		// Full search from the door point with d_radiusMin clearance and no length limit. A failed
		// search returns null, as does a failed quick test.
		final IPathResult result = PathGen.getPath(d_kb.getMesh(), tri, door, null, pt, goal, d_radiusMin, Double.MAX_VALUE, pathFilter, null);
		if (!result.isSuccessful())
			return null;
		// Result is successful
		// Extract necessary details from result
		final Collection<TriEdge> edges = result.getEdges();
		final List<TriPoint> tempPoints = result.getPoints();
		assert tempPoints != null && edges != null;
		assert edges.iterator().next().edge == door;
		// Wrap the points in a path so it can be pruned
		FakePath fp = new FakePath(tempPoints);
		final IPath pruned = PathGen.getPrunedPath(d_kb, fp, false);
		final TriPoint[] points;
		if (pruned != null) {
			points = new TriPoint[pruned.getNumPoints(false)];
			for (int i = 0; i < points.length; i++)
				points[i] = pruned.pointAt(i).getSeekPt();
		} else {
			points = new TriPoint[0];
		}
		final double naturalDist = PathGen.getPathLength(Arrays.asList(points));
		// dist starts equal to naturalDist; only setNaturalDist later makes them differ.
		double dist = naturalDist;
		Set<Pair<ANode,DoorDir>> usedDoors = new LinkedHashSet<>();
		TriEdge prevEdge = null;
		// Records each door crossed, in crossing order, with its direction. Exit edges use their
		// own exit direction; other door edges use their direction relative to the triangle
		// recorded with them.
		for (final TriEdge e : edges) {
			prevEdge = e;
			if (!e.edge.isDoor())
				continue;
			final DoorDir dir = e.edge.isExit() ? e.edge.getExitDir() : e.edge.getDir(e.tri);
			usedDoors.add(new Pair<>(e.edge.getDoorNode(), dir));
		}
		// dir1 is the first edge's direction relative to its triangle. dir2 is the reverse of the
		// last edge's direction, or dir1 when the path crosses only the start edge; prevEdge holds
		// that last edge after the loop.
		final DoorDir dir1 = edges.iterator().next().edge.getDir(edges.iterator().next().tri);
		final DoorDir dir2 = edges.size() == 1 ? dir1 :
			(prevEdge.edge.isExit() ? prevEdge.edge.getExitDir().opposite() : prevEdge.edge.getDir(prevEdge.tri).opposite());
		return new PointToGoalDist(door, t, dist, naturalDist, dir1, dir2, points, usedDoors);
	}

	// Returns the memoized entry for this door, goal, origin and filter, creating it if absent.
	protected DoorToGoalPair getDoorToGoalPair(final ANode door, final IPathGoal goal, final ANode origin, Predicate<PathChange> pathFilter) {
		final DoorToGoalKey key = new DoorToGoalKey(door, goal, origin, pathFilter);
		DoorToGoalPair result;
		// The get-or-create runs under the map lock, so concurrent callers with equal keys share
		// one pair.
		synchronized (memo_doorToDoorDistance) {
			result = memo_doorToDoorDistance.get(key);
			if (result == null) {
				result = new DoorToGoalPair(door, goal);
				memo_doorToDoorDistance.put(key, result);
			}
		}
		return result;
	}

	public Future<DoorToGoalValue> doorToGoalDistance(final ANode door, final IPathGoal goal, final ANode origin, Predicate<PathChange> pathFilter) {
		assert origin == null || door.isAdjacent(origin);

		Function<Consumer<DoorToGoalValue>, Future<DoorToGoalValue>> calc = callback -> {
			final DoorToGoalValue immediate = ((Supplier<DoorToGoalValue>) () -> {
				// Easy cases where we have quick answers
				final SplitEdge[] splitEdges = d_kb.getMesh().getShortenedEdges(d_radiusMin);
				final List<WingedEdge> possEdges = new ArrayList<>(door.getDoorEdges());
				// Drops edges whose shortened version is marked untravellable for d_radiusMin, and
				// edges the filter forbids crossing from origin. Edges with no split entry are
				// kept.
				possEdges.removeIf(e -> {
					final SplitEdge se = splitEdges[e.id];
					if (se != null && !se.isTravellable())
						return true;
					return !canCrossDoor(origin, e, pathFilter);
				});
				if (possEdges.isEmpty())
					return DoorToGoalValue.noPath(door, goal);
				// If the goal already counts as reached on any remaining edge, the answer is a
				// zero-length path. For an exit door, the value's goal becomes a door goal for
				// that door.
				if (possEdges.stream().anyMatch(e -> goal.testReached(new PathChange(null, e), null) != null))
					return DoorToGoalValue.zeroPath(door, door.isExitDoor() ? PathGen.newDoorGoal(door) : goal, origin);
				return null; // No quick answer
			}).get();

			// Quick answers go to the callback at once and come back as completed futures, without
			// using the pool.
			if (immediate != null) {
				callback.accept(immediate);
				return new CompletedFuture<>(immediate);
			}

			// Otherwise, slowly calculate the answer
			// First, add tasks we need done
			final List<Future<PointToGoalDist>> futures = new ArrayList<>();
			final DoorGeom geom = door.getDoorGeom();
			// Split door to shortened door
			final SplitDoor sd = d_kb.getMesh().getShortenedDoor(d_radiusMin, door);
			assert sd == null || sd.isTravellable();
			final double totalLength = geom.length;
			// sd.splits is read as consecutive (rmin, rmax) pairs of door parameters; with no
			// shortened door, the whole door [0, 1] is one range.
			final double[] seReg = sd == null ? new double[] { 0, 1 } : sd.splits;
			for (int i = 0; i < seReg.length; ) {
				final double rmin = seReg[i++], rmax = seReg[i++];
				// Each range gets subdivs - 1 interior samples, so its ends are never sampled.
				// Example: a whole door of length 3 with DOOR_SEG_TOL 1 gives round(3) + 1 = 4,
				// with samples at 0.25, 0.5 and 0.75. A very short range still gets max(1, 0) + 1
				// = 2, and one sample at its middle.
				final int subdivs = (int)Math.max(1, Math.round((rmax - rmin)*totalLength / DOOR_SEG_TOL)) + 1;
				final double subdiv = 1.0 / subdivs;
				for (int j = 1; j < subdivs; j++) {
					final double subt = theUtil.lerp(rmin, rmax, j*subdiv);
					// Submit task for determining distance from point on door to goal
					final Callable<PointToGoalDist> task = () -> {
						Engine.TIME_ACCUM.begin("DTD");
						// getEdgeT turns the door-wide parameter into an edge index and that
						// edge's local parameter.
						final Pair<Integer, Double> segT = geom.getEdgeT(subt);
						final PointToGoalDist res =
								pointToGoalDistanceImpl(geom.edges.get(segT.v1), segT.v2, goal, origin, pathFilter);
						Engine.TIME_ACCUM.end("DTD");
						return res;
					};
					futures.add(d_workerExecutor.submit(task));
				}
			}

			// Waits for the samples in submission order, so within each range the kept list runs
			// in ascending door parameter. Samples with no path or an infinite distance are
			// dropped, and an empty list becomes a no-path value.
			Callable<DoorToGoalValue> retrieve = () -> {
				// Then, get everything together into list
				final List<PointToGoalDist> list = new ArrayList<>(futures.size());
				for (final Future<PointToGoalDist> f : futures) {
					final PointToGoalDist p = f.get();
					if (p == null || !p.areDoorsConnected())
						continue;
					list.add(p);
				}
				final DoorToGoalValue result = list.isEmpty() ? DoorToGoalValue.noPath(door, goal) :
					new DoorToGoalValue(door, goal, true, list);
				callback.accept(result);
				return result;
			};

			// This combining task runs on the same pool as the sample tasks it waits for.
			return d_workerExecutor.submit(retrieve);
		};

		// Goals that are not static skip the memo and get a fresh computation whose callback does
		// nothing.
		if (!goal.isStatic(d_kb))
			return calc.apply(v -> {});
		final DoorToGoalPair pair = getDoorToGoalPair(door, goal, origin, pathFilter);
		Future<DoorToGoalValue> result;
		// Only the first caller for a pair starts the work; later callers get the stored future.
		// For slow results the callback runs on a worker and must take this lock, so its completed
		// future replaces the one stored below. Quick results reach the callback on this thread
		// through the re-entrant lock, and are then overwritten with an equal completed future.
		synchronized (pair) {
			result = pair.getValue();
			if (result == null) {
				result = calc.apply(v -> {
					synchronized (pair) {
						pair.setValue(new CompletedFuture<>(v));
					}
				});
				pair.setValue(result);
			}
		}
		return result;
	}

	protected PointToGoalDist pointToGoalDistanceImpl(final WingedEdge door, final double t,
			final IPathGoal goal, final ANode origin, final Predicate<PathChange> pathFilter) {
		// The PATH_BEGIN change is replaced by one reused PathChange that names this door edge and
		// keeps the search history, so the filter sees the start as a crossing of this door.
		final PathChange pc = new PathChange();
		final PointToGoalDist optimal = pointToGoalDistanceImpl(door, t, false, goal, ch -> {
			if (ch.getType() == PathChange$Type.PATH_BEGIN) {
				assert ch.tri == door.t1 || ch.tri == door.t2;
				pc.set(ch.tri, door, ch.history);
				ch = pc;
			}
			return pathFilter.test(ch);
		});
		if (optimal == null)
			return null;
		assert optimal.isValid();
		// Room reached by leaving through this door in the found path's direction; a null room
		// returns the path as found.
		final ANode rn = optimal.getDestNode(door.getDoorNode());
		if (rn == null)
			return optimal;

		// Non-origin room
		if (rn != origin && !getAStarFailed(door, goal, origin, pathFilter, optimal))
			return optimal;
		// Retry without revisiting any room
		final PointToGoalDist natural = pointToDoorDistanceNeverRevistAnyRoom(door, t, goal, origin, pathFilter);
		if (natural == null)
			return null;
		// The retry's path and distance are kept, but naturalDist becomes the smaller of the two
		// searches (12 and 15 give 12), so dist may exceed naturalDist.
		final PointToGoalDist res = natural.setNaturalDist(Math.min(optimal.naturalDist, natural.naturalDist));
		assert res.isValid();
		return res;
	}

	private boolean getAStarFailed(final WingedEdge door, final IPathGoal goal, final ANode origin, Predicate<PathChange> pathFilter, PointToGoalDist optimal) {
		return false;
	}

	/**
	 * One preallocated instance is thrown every time, so no exception object is built per lookup.
	 */
	private static final NonOriginRoomFound NON_ORIGIN_ROOM_FOUND = new NonOriginRoomFound();
	/** Thrown to stop the room enumeration once a room other than the origin room is found. */
	private static class NonOriginRoomFound extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	// Find distance from point to goal without entering any room twice.
	private PointToGoalDist pointToDoorDistanceNeverRevistAnyRoom(final WingedEdge door, final double t,
			final IPathGoal goal, final ANode origin, Predicate<PathChange> pathFilter) {
		// See if final goal may be another room (fast)
		try {
			// Set true only when every reported room is origin; then no path that avoids origin
			// can end at the goal, and null is returned. It stays false if the goal reports no
			// rooms, and the retry goes ahead.
			boolean[] onlyOriginRoom = new boolean[] { false };
			goal.getRooms(r -> {
				if (r != origin) {
					throw NON_ORIGIN_ROOM_FOUND;
				}
				onlyOriginRoom[0] = true;
			});
			if (onlyOriginRoom[0]) {
				return null;
			}
		} catch (NonOriginRoomFound e) { }
		final PathChange pc = new PathChange();
		final Predicate<PathChange> tempFilter = new Predicate<PathChange>() {
			@Override public boolean test(PathChange ch) {
				final PathChange$Type type = ch.getType();
				if (type == PathChange$Type.PATH_BEGIN) {
					// Starting on the origin side is refused, so the search must begin in the room
					// across the door.
					if (ch.tri.node == origin)
						return false;
					assert ch.tri == door.t1 || ch.tri == door.t2;
					pc.set(ch.tri, door, ch.history);
					ch = pc;
				} else if (type == PathChange$Type.TRI_ENTER && ch.edge.isDoor() && !ch.edge.isInternal()) {
					final ANode n = ch.tri.node;
					if (n == origin || ch.history.isVisited(n))
						return false;
				}
				return pathFilter.test(ch);
			}
		};
		// quick is true here, so QUICK_FAIL's early test applies.
		return pointToGoalDistanceImpl(door, t, true, goal, tempFilter);
	}

	/**
	 * Memo key in which doors and origin rooms compare by identity and goals and filters by
	 * equals. The hash is precomputed from the same fields, so it stays consistent with equals.
	 * Unless a filter overrides equals, only the same filter instance hits the same entry. Goal
	 * and filter must be non-null; a null origin hashes as zero.
	 */
	protected static class DoorToGoalKey implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ANode doorStart;
		public final IPathGoal goal;
		public final ANode roomOrigin;
		public final Predicate<PathChange> pathFilter;
		private final int d_hashCode;
		public DoorToGoalKey(final ANode doorStart, final IPathGoal goal, final ANode roomOrigin, final Predicate<PathChange> pathFilter) {
			this.doorStart = doorStart;
			this.goal = goal;
			this.roomOrigin = roomOrigin;
			this.pathFilter = pathFilter;
			d_hashCode = calcHashCode();
		}

		private int calcHashCode() {
			return 1118783 + System.identityHashCode(doorStart) + goal.hashCode()
				+ System.identityHashCode(roomOrigin) + pathFilter.hashCode();
		}
		@Override public int hashCode() {
			return d_hashCode;
		}

		@Override public boolean equals(final Object o) {
			if (o == this)
				return true;
			if (!(o instanceof DoorToGoalKey))
				return false;
			final DoorToGoalKey that = (DoorToGoalKey)o;
			return doorStart == that.doorStart && goal.equals(that.goal)
					&& roomOrigin == that.roomOrigin && pathFilter.equals(that.pathFilter);
		}
	}

	/**
	 * Holds one memoized future; val12 is read and written under the pair's own monitor and stays
	 * null until the first computation starts.
	 */
	protected static class DoorToGoalPair implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ANode door1;
		public final IPathGoal goal;
		public Future<DoorToGoalValue> val12;
		public DoorToGoalPair(final ANode door1, final IPathGoal goal) {
			this.door1 = door1;
			this.goal = goal;
			this.val12 = null;
		}
		public Future<DoorToGoalValue> getValue() {
			return val12;
		}
		public void setValue(final Future<DoorToGoalValue> val12) {
			this.val12 = val12;
		}
	}

	/**
	 * Combined samples for one door and goal: initialized false marks an invalid value with NaN
	 * distances, and an empty list marks no path with infinite distances.
	 */
	public static class DoorToGoalValue implements Serializable {
		private static final long serialVersionUID = 1L;
		public final ANode door1;
		public final IPathGoal goal;
		public final boolean initialized;
		public final List<PointToGoalDist> dists;
		public final PointToGoalDist minDist, maxDist;
		public final DoorDir dir1, dir2;

		public DoorToGoalValue(final ANode door1, final IPathGoal goal, final boolean initialized, final List<PointToGoalDist> dists) {
			this.door1 = door1;
			this.goal = goal;
			this.initialized = initialized;
			this.dists = dists;
			// Samples are ordered by distance, so minDist and maxDist are the shortest and longest
			// sampled paths.
			final Comparator<PointToGoalDist> dc = (a, b) -> Double.compare(a.dist, b.dist);
			if (!initialized)
				minDist = maxDist = PointToGoalDist.invalidPath(door1);
			else if (dists.isEmpty())
				minDist = maxDist = PointToGoalDist.noPath(door1);
			else {
				minDist = dists.stream().min(dc).get();
				maxDist = dists.stream().max(dc).get();
			}
			// An exit door takes its exit direction and an empty list takes POSITIVE; otherwise
			// the first sample's directions are used, and every sample is expected to share dir1.
			if (door1 != null && door1.isExitDoor()) {
				dir1 = dir2 = door1.getExitDir();
			} else if (dists.isEmpty()) {
				dir1 = dir2 = door1 != null ? DoorDir.POSITIVE : null;
			} else {
				final PointToGoalDist pd = dists.get(0);
				assert dists.stream().allMatch(d -> d.dir1 == pd.dir1) :
					String.format("All tail paths from %s should be going in the same direction.", door1.name);
				dir1 = pd.dir1;
				dir2 = pd.dir2;
			}
		}

		public static DoorToGoalValue noPath(final ANode door, final IPathGoal goal) {
			return new DoorToGoalValue(door, goal, true, Collections.emptyList());
		}
		public static DoorToGoalValue zeroPath(final ANode door, final IPathGoal goal, final ANode origin) {
			final List<PointToGoalDist> l = Collections.singletonList(
					PointToGoalDist.zeroPath(door, door.doorQueue.getDir(origin).opposite()));
			return new DoorToGoalValue(door, goal, true, l);
		}

		public PointToGoalDist getDistFrom(final Point3d pt) {
			final List<WingedEdge> edges = door1.getDoorEdges();
			if (!initialized)
				return PointToGoalDist.invalidPath(door1);
			else if (dists.isEmpty())
				return PointToGoalDist.noPath(door1);
			else if (dists.size() == 1)
				return dists.get(0);
			else if (edges.size() == 1) {
				final WingedEdge e = door1.getDoorEdges().get(0);
				return getDistFrom(dists, e, e.base.get(pt));
			} else {
				double minDist = Double.MAX_VALUE;
				PointToGoalDist minPath = null;
				for (final PointToGoalDist ptd : dists) {
					final double curDist = ptd.getStartPoint().distanceSquared(pt);
					if (curDist < minDist) {
						minDist = curDist;
						minPath = ptd;
					}
				}
				return minPath;
			}
		}

		private static PointToGoalDist getDistFrom(final List<PointToGoalDist> dists, final WingedEdge e, final double t) {
			// binarySearch relies on PointToGoalDist.compareTo against a Double, so dists must be
			// sorted by t. Example: samples at 0.25, 0.5 and 0.75 with t 0.6 give pos -3 and
			// insertion point 2; 0.5 is 0.1 away and 0.75 is 0.15, so 0.5 wins. Ties go to the
			// earlier sample, and points past either end clamp to the end sample.
			final int pos = Collections.binarySearch(dists, t);
			if (pos < 0) {
				int ptgd = -pos - 1;
				if (ptgd == 0)
					return dists.get(0);
				else if (ptgd == dists.size())
					return dists.get(dists.size() - 1);
				final PointToGoalDist before = dists.get(ptgd - 1);
				final PointToGoalDist after = dists.get(ptgd);
				final double beforeDist = t - before.t;
				final double afterDist = after.t - t;
				if (beforeDist <= afterDist)
					return before;
				else
					return after;
			} else
				return dists.get(pos);
		}

		public DoorDir getDir(final ANode from) {
			// Any node other than door1 gets dir2.
			return from == this.door1 ? dir1 : dir2;
		}
		public DoorDir getNaturalDir(final PointToGoalDist ptgd) {
			final DoorDir dir = dir1;
			// A sample whose dist equals naturalDist keeps dir1; one whose naturalDist was lowered
			// by setNaturalDist gets the reverse.
			return ptgd.naturalDist == ptgd.dist ? dir : dir.opposite();
		}

		public ANode getDestNode(final ANode from) {
			final DoorDir dir = getDir(from);
			assert dir != null;
			return from.getDestNode(dir);
		}
	}

	/**
	 * One sampled path from a point on a door edge: dist NaN marks invalid, positive infinity
	 * marks no path, and 0 marks a zero-length path. usedDoors is the ordered set of (door,
	 * direction) crossings.
	 */
	public static class PointToGoalDist implements Serializable, Comparable<Double> {
		private static final long serialVersionUID = 1L;
		public final WingedEdge edge;
		public final double t, dist, naturalDist;
		public final DoorDir dir1, dir2;
		public final TriPoint[] path;
		public final Set<Pair<ANode, DoorDir>> usedDoors;

		public PointToGoalDist(final WingedEdge edge, final double t, final double dist, final double naturalDist, final DoorDir dir1,
				final DoorDir dir2, final TriPoint[] path, final Collection<Pair<ANode, DoorDir>> usedDoors) {
			// usedDoors must be non-null and ordered; a Set is stored as given, and any other
			// collection is copied into a LinkedHashSet that keeps its order.
			assert usedDoors != null && Util.isOrdered(usedDoors);
			this.edge = edge;
			this.t = t;
			this.dist = dist;
			this.naturalDist = naturalDist;
			this.dir1 = dir1;
			this.dir2 = dir2;
			this.path = path == null ? new TriPoint[0] : path;
			this.usedDoors = usedDoors == null || usedDoors instanceof Set ? (Set<Pair<ANode, DoorDir>>)usedDoors : new LinkedHashSet<>(usedDoors);
		}

		public Point3d getStartPoint() {
			return edge.get(t);
		}

		public static PointToGoalDist invalidPath(final WingedEdge edge, final double t) {
			return new PointToGoalDist(edge, t, Double.NaN, Double.NaN, null, null, new TriPoint[0], Collections.emptyList());
		}
		public static PointToGoalDist invalidPath(final ANode door) {
			// The ANode factories use the middle edge, index size / 2 (edge 1 of 3, edge 2 of 4),
			// at parameter 0.5.
			return invalidPath(door.getDoorEdges().get(door.getDoorEdges().size() / 2), 0.5);
		}
		private static PointToGoalDist noPath(final WingedEdge edge, final double t) {
			assert edge != null;
			// Exit edges keep their exit direction; all other edges default to POSITIVE.
			final DoorDir dir = edge.isExit() ? edge.getExitDir() : DoorDir.POSITIVE;
			return new PointToGoalDist(edge, t, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, dir, dir, new TriPoint[0], Collections.emptyList());
		}
		public static PointToGoalDist noPath(final ANode door) {
			return noPath(door.getDoorEdges().get(door.getDoorEdges().size() / 2), 0.5);
		}
		public static PointToGoalDist zeroPath(final WingedEdge edge, final double t, final DoorDir dir) {
			return new PointToGoalDist(edge, t, 0, 0, dir, dir, new TriPoint[0], Collections.singleton(new Pair<>(edge.getDoorNode(), dir)));
		}
		public static PointToGoalDist zeroPath(final ANode door, final DoorDir dir) {
			return zeroPath(door.getDoorEdges().get(door.getDoorEdges().size() / 2), 0.5, dir);
		}

		public PointToGoalDist setNaturalDist(final double naturalDist) {
			return new PointToGoalDist(edge, t, dist, naturalDist, dir1, dir2, path, usedDoors);
		}

		@Override
		public int compareTo(final Double that) {
			// Compares t with a Double key, as the binarySearch in getDistFrom needs; it does not
			// order two PointToGoalDist values against each other.
			return Double.compare(this.t, that);
		}

		public ANode getDestNode(ANode door) {
			// dir1 when asked from the start edge's door node, otherwise dir2.
			DoorDir dir = door == this.edge.getDoorNode() ? this.dir1 : this.dir2;
			assert dir != null;
			return door.getDestNode(dir);
		}

		public boolean isValid() {
			// A connected path with non-zero length must carry dir1 to be valid; no-path values
			// count as valid once initialized.
			return isInitialized() && (!areDoorsConnected() || dist == 0 || dir1 != null);
		}
		private boolean isInitialized() {
			return !Double.isNaN(dist);
		}
		public boolean areDoorsConnected() {
			return !Double.isInfinite(dist);
		}
	}

	/**
	 * Exposes a raw point list as an IPath so PathGen can prune it.
	 */
	static class FakePath implements IPath {
		private final List<TriPoint> points;
		public FakePath(final List<TriPoint> points) {
			this.points = points;
		}
		@Override
		public int getNumPoints(boolean includePrev) {
			return points.size();
		}
		@Override
		public IPathSeek pointAt(final int idx) {
			// Each point becomes a waypoint that accepts every edge; the length is reported as 0
			// and there is no target door.
			return new WaypointSeek(points.get(idx), Filters.acceptAll(WingedEdge.class));
		}
		@Override public double length(final boolean includePrev) { return 0; }

		@Override
		public Pair<ANode, DoorDir> getTargetDoor() {
			return null;
		}
	}
}
