package inferno.elevator;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.path.PathGen;
import inferno.sim.path.PathGen.NodeDistFactor;
import inferno.sim.path.PathGen.SearchConnection;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Point3d;

import thunderheadeng.util.theUtil;

/**
 * Main elevator model state and utilities.  Manages the movement and occupancy
 * of each elevator and their floors, as well as accelerating the path searches.
 */
public class ElevatorModel implements Serializable {
	private static final long serialVersionUID = 492666562082182514L;
	private List<Elevator> d_elevators;
	/**
	 * map from KeyObj --> collection of elevators.  KeyObj == null always
	 * contains all elevators that are NOT part of a linked set
	 */
	private Map<KeyObj, Set<Elevator>> d_elevatorLinkedSets;
	private Map<Elevator, KeyObj> d_linkedElevatorKeys;

	private Map<Elevator, IElevatorScheduler> d_elevatorSchedulers;

	public ElevatorModel() {
		d_elevators = new ArrayList<Elevator>();
		d_elevatorLinkedSets = new LinkedHashMap<>();
		// Keyed by Elevator identity, so two elevators that compare equal still get separate
		// entries.
		d_linkedElevatorKeys = new IdentityHashMap<>();
		// The null key holds every elevator not in a linked set; LinkedHashMap accepts a null key,
		// and this entry must exist before addElevator or linkElevators calls get(null).
		d_elevatorLinkedSets.put(null, new LinkedHashSet<>());

		d_elevatorSchedulers = new HashMap<>();
	}

	/**
	 * Initialize the elevators and assign each one its hall call scheduler.
	 */
	public void init() {
		// Schedulers are only created here, so init must run after every elevator is added; update
		// fails on any elevator added later, because its scheduler lookup returns null.
		for (Elevator e : d_elevators) {
			e.init();

			if (e.getType().equals(ElevatorType.EVAC)) {
				// evac elevators use their own scheduler algorithm
				d_elevatorSchedulers.put(e, new EvacElevatorScheduler());
			} else {
				d_elevatorSchedulers.put(e, new GeneralElevatorScheduler());
			}
		}
	}

	/**
	 * Link a collection of elevators. The elevators are removed from the set
	 * of independent elevators.
	 *
	 * @param linkedSet the elevators to link
	 */
	public void linkElevators(Collection<Elevator> linkedSet) {
		d_elevatorLinkedSets.get(null).removeAll(linkedSet);

		Set<Elevator> entry = new LinkedHashSet<>(linkedSet);
		// KeyObj inherits Object equality, so each call makes a new, distinct key even when the
		// same elevators are linked again; the later key overwrites the elevator's entry in
		// d_linkedElevatorKeys.
		KeyObj key = new KeyObj();
		d_elevatorLinkedSets.put(key, entry);
		entry.forEach(e -> d_linkedElevatorKeys.put(e, key));
	}

	/**
	 * Get a collection of sets of linked elevators. Sets of cardinality 1 or
	 * less are not included.
	 *
	 * @return the sets of linked elevators
	 */
	public Collection<Set<Elevator>> getLinkedElevators() {
		List<Set<Elevator>> entries = new ArrayList<>(d_elevatorLinkedSets.size());
		for (Map.Entry<KeyObj, Set<Elevator>> entry : d_elevatorLinkedSets.entrySet()) {
			// Skips the null-keyed unlinked set and any linked set that holds a single elevator.
			// The live sets are returned, not copies.
			if (entry.getKey() != null && entry.getValue().size() > 1) {
				entries.add(entry.getValue());
			}
		}

		return entries;
	}

	/**
	 * Add a built elevator to the model. Even if the Elevator has already been
	 * set up, it must be added using this method so we can keep track of it.
	 *
	 * @param e the elevator to add
	 */
	public void addElevator(Elevator e) {
		d_elevatorLinkedSets.get(null).add(e);
		d_elevators.add(e);
	}

	/**
	 * Add a new elevator to this model.
	 *
	 * @param type elevator type
	 * @param elevatorNode the elevator node attached to this elevator
	 * @param levels the levels served by the elevator
	 * @param evacFloorPriorities if type != ElevatorType.EVAC this is ignored.
	 * @return newly built elevator, or null if elevatorNode is absent
	 */
	public Elevator addElevator(String id, ElevatorType type, Optional<ANode> elevatorNode, List<ElevatorLevel> levels,
			List<Integer> evacFloorPriorities, double maxSpeedMps, double accelMps2,
			double closeTimeSec, double openTimeSec, ANode levelAssignmentNode, double maxCapacityPax,
			boolean hasEvacAccess, IElevatorTimingModel timingModel) {

		if (elevatorNode.isPresent()) {
			Elevator e = new Elevator(
					id,
					type,
					elevatorNode.get(),
					maxSpeedMps,
					accelMps2,
					closeTimeSec,
					openTimeSec,
					levelAssignmentNode,
					maxCapacityPax,
					hasEvacAccess,
					timingModel
			);
			// The elevator is registered first, its levels are added before the floor sorter is
			// chosen, and endInit is always the last step.
			addElevator(e);
			e.addLevels(levels);
			setFloorPriority(e, evacFloorPriorities);
			e.endInit();
			return e;
		}
		return null;
	}

	private void setFloorPriority(Elevator e, List<Integer> evacFloorPriorities) {
		if (e.getType().equals(ElevatorType.EVAC)) {
			// An EVAC elevator with an empty priority list gets no sorter here; non-EVAC elevators
			// ignore the list and always get a ClosestSorter.
			if (!evacFloorPriorities.isEmpty()) {
				e.setFloorPriority(new PrioritySorter(evacFloorPriorities));
			}
		} else {
			e.setFloorPriority(new ClosestSorter(e));
		}
	}

	/**
	 * @return the number of elevators in this model
	 */
	public int getNumElevators() {
		return d_elevators.size();
	}

	/**
	 * @param i elevator index
	 * @return the <code>i</code>th elevator in this model
	 */
	public Elevator getElevator(int i) {
		return d_elevators.get(i);
	}

	/**
	 * @return an unmodifiable list of all elevators in this model
	 */
	public List<Elevator> getElevators() {
		return Collections.unmodifiableList(d_elevators);
	}

	/**
	 * Call this elevator to go in the specified direction. If the elevator is
	 * linked with others, the call is placed at the same level of every
	 * linked elevator.
	 *
	 * @param simTimeSec current simulation time
	 * @param el the level the call is made from
	 * @param travelDir the requested travel direction
	 */
	public void call(double simTimeSec, ElevatorLevel el, Elevator.Direction travelDir) {
		assert travelDir.moving;

		KeyObj key = d_linkedElevatorKeys.get(el.getElevator());
		if (key == null) {
			el.call(simTimeSec, travelDir);
		} else {
			// The linked set includes el's own elevator. Each linked elevator gets the call at the
			// level with the same levelId, and elevators that do not serve that level (getLevel
			// returns null) are skipped.
			d_elevatorLinkedSets.get(key).stream()
					.map(e -> e.getLevel(el.levelId))
					.filter(e -> e != null)
					.forEach(e -> e.call(simTimeSec, travelDir));
		}
	}

	/**
	 * Request a discharge operation for this elevator level.
	 *
	 * @param el the level to discharge at
	 */
	public void requestDischarge(ElevatorLevel el) {
		el.requestDischarge();
	}

	/**
	 * Update the elevator states and make any state changes necessary
	 *
	 * @param kb the simulation knowledge base
	 */
	public void update(KB kb) {
		// system checks and update
		for (Elevator e : d_elevators) {
			// Every elevator's state is updated before any scheduler runs, so dispatch sees the
			// post-update state of all elevators in this tick.
			e.update(kb);
		}

		// dispatch logic
		for (Elevator e : d_elevators) {
			d_elevatorSchedulers.get(e).processHallCalls(kb, e);
		}
	}

	/**
	 * @param el the elevator level
	 * @return the elevator owning this level
	 */
	@Deprecated
	public Elevator findElevator(ElevatorLevel el) {
		return el.getElevator();
	}

	private Collection<ANode> memo_getAllElevatorRooms = null;

	public synchronized Collection<ANode> getAllElevatorRooms() {
		// Built once from the elevators and levels present at the first call; elevators or levels
		// added later are not reflected. The same mutable deque is returned to every caller.
		if (memo_getAllElevatorRooms == null) {
			memo_getAllElevatorRooms = new ArrayDeque<>();
			for (Elevator e : d_elevators) {
				for (ElevatorLevel lev : e.getLevels()) {
					memo_getAllElevatorRooms.add(lev.pickupNode);
				}
			}
		}
		return memo_getAllElevatorRooms;
	}

	/**
	 * Return a list of all teleport-ish-edges leading to an elevatorLevel,
	 * given one edge.
	 *
	 * @param wedge the edge; only door edges produce connections
	 * @param elevatorNode the node the edge belongs to
	 * @param nodeCache cache of connections per pickup node
	 * @return the virtual connections to the other levels
	 */
	private List<SearchConnection> getTransportEdges(WingedEdge wedge, ANode elevatorNode, Map<ANode, List<SearchConnection>> nodeCache) {
		if (!wedge.isDoor()) {
			return Collections.emptyList();
		}

		Function<ANode, List<SearchConnection>> progFactory = (ANode enterNode) -> {
			List<SearchConnection> locExits = new ArrayList<>();
			ElevatorLevel baseExit = enterNode.getElevatorLevel();
			// for teleport distance calibration, use a (sort of) real-traveling elevator model
			List<ElevatorLevel> allExits = getTransportLevels(enterNode.getElevatorLevel());

			Map<ANode, Double> tpDrcFactor = new IdentityHashMap<>(allExits.size());
			for (ElevatorLevel exit : allExits) {
				if (exit == baseExit) {
					continue;
				}
				// Worked example: pickup nodes 30 m apart with a 20 s travel time give teleportSpd
				// 1.5 and factor 1.19 / 1.5 ≈ 0.79. With a zero travel time, speed is infinite and
				// the factor is 0, or NaN if the distance is also 0.
				double traveldt = exit.getTravelTimeTot(baseExit);
				double distEstmate = ElevatorUtil.getAbsTeleportDist(exit.pickupNode, baseExit.pickupNode);
				double walkDrc = 1.19;
				double teleportSpd = distEstmate / traveldt;
				double factor = walkDrc / teleportSpd;
				tpDrcFactor.put(exit.pickupNode, factor);
			}
			NodeDistFactor altDrc = new NodeDistFactor(tpDrcFactor);

			for (WingedEdge doorEdge : enterNode.getDoorEdges()) {
				Tri enterTri = doorEdge.getTri(enterNode);
				for (int eid = 0; eid < 3; eid++) {
					// Finds the slot of doorEdge in enterTri; only the first matching slot yields
					// a connection.
					if (enterTri.eu[eid].wedge.equals(doorEdge)) {
						locExits.add(PathGen.virtualConnection(
								enterTri.eu[eid].wedge,
								doorEdge.getAdjTri(enterTri),
								altDrc
						));
						break;
					}
				}
			}
			return locExits;
		};

		List<SearchConnection> res = new ArrayList<>();
		// getTransportLevels leaves out this node's own level, so only door exits on the other
		// reachable levels are added; the node's own exits come from the physical connections.
		// Results are cached per pickup node and shared by every tri of that node.
		for (ElevatorLevel enterLevel : getTransportLevels(elevatorNode.getElevatorLevel())) {
			res.addAll(nodeCache.computeIfAbsent(enterLevel.pickupNode, progFactory));
		}
		return res;
	}

	/**
	 * Gets all levels this elevator can carry an agent to from the given
	 * level. For double-deck elevators only levels served by the same deck
	 * are returned.
	 *
	 * @param enterLevel the level at which the agent enters the elevator
	 * @return all other candidate exit levels, or an empty list if enterLevel
	 * is null
	 */
	public List<ElevatorLevel> getTransportLevels(ElevatorLevel enterLevel) {
		if (enterLevel == null) {
			return Collections.emptyList();
		}

		List<ElevatorLevel> locExits = new ArrayList<>();
		Elevator elevator = enterLevel.getElevator();
		List<ElevatorLevel> groupLevels = elevator.getLevels();

		// skip levels of the other deck, in start and step
		// (if non-double-decked, just start 0, step 1)
		int mod = 0, step = 1;
		if (elevator.isDoubleDeck()) {
			mod = elevator.getUpperLevelFor(enterLevel).equals(enterLevel) ? 1 : 0;
			step = 2;
		}

		for (int i = mod; i < groupLevels.size(); i += step) {
			if (groupLevels.get(i) == enterLevel) {
				continue;
			}
			locExits.add(groupLevels.get(i));
		}

		return locExits;
	}

	/**
	 * Initialize all the search connection info for these tris, based on the
	 * elevator-ness of the base ANode.
	 *
	 * @param tris the tris to initialize
	 */
	public void initTriSearchConnections(Tri[] tris) {
		final Map<ANode, List<SearchConnection>> nodeCache = new IdentityHashMap<>();
		for (Tri t : tris) {
			List<SearchConnection> conns = new ArrayList<>();
			// pathgen edges
			for (int eid = 0; eid < 3; eid++) {
				// The first three connections of every tri are always the physical ones, in edge
				// order 0 to 2; transport connections follow them.
				conns.add(PathGen.physicalConnection(t.eu[eid].wedge, t.t[eid]));
			}
			// elevatorgen edges
			for (int eid = 0; eid < 3; eid++) {
				conns.addAll(getTransportEdges(t.eu[eid].wedge, t.node, nodeCache));
			}

			t.searchConnections = theUtil.toArray(conns, SearchConnection.class);
		}
	}

	/**
	 * elevatorId is an index into the elevator list, not the elevator's id string.
	 */
	public ElevatorStatus getElevatorStatus(int elevatorId) {
		Elevator el = getElevator(elevatorId);
		String stateStr;
		int occupancy;
		String elevatorLevel;

		switch (el.getState()) {
			case AT_FLOOR:
				stateStr = "at floor";
				occupancy = el.getCurrentLevel().pickupNode.getNumOccupants();
				elevatorLevel = el.getCurrentLevel().pickupNode.name;
				break;
			case MOVING_TO_FLOOR:
				stateStr = "moving to floor";
				occupancy = el.getCurrentLevel().pickupNode.getNumOccupants();
				// While moving, the level name is the destination (active level), but occupancy is
				// read from the current level's pickup node.
				elevatorLevel = el.getActiveLevel().pickupNode.name;
				break;
			case READY:
				stateStr = "ready";
				occupancy = 0;
				elevatorLevel = "none";
				break;
			default:
				assert (false);
				stateStr = "unknown";
				occupancy = 0;
				elevatorLevel = "none";
				break;
		}

		// The position is always taken from the active level, so it must be non-null in every
		// state, READY included.
		Point3d pt = new Point3d(el.getActiveLevel().pickupNode.getGeometryBounds().getCenter());
		pt.add(el.getActiveLevel().pickupNode.getAnimOffset());
		return new ElevatorStatus(elevatorId, stateStr, elevatorLevel, occupancy, pt);
	}

	/**
	 * Elevator Status class
	 */
	public static class ElevatorStatus {

		public final int id;
		public final String state;
		public final String pickupNode;
		public final int pax;
		public final Point3d pt;

		public ElevatorStatus(int id, String stateStr, String nodeName, int occupants, Point3d pt) {
			this.id = id;
			state = stateStr;
			pickupNode = nodeName;
			pax = occupants;
			this.pt = pt;
		}

	}

	/**
	 * Scheduler for evacuation elevators: serves hall calls in floor priority
	 * order.
	 */
	static class EvacElevatorScheduler implements IElevatorScheduler<Elevator>, Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Decide whether an elevator moving to a floor should be re-routed to
		 * a different floor.
		 *
		 * @param e the elevator
		 * @param inServiceLevels the levels in service
		 * @return the level to re-route to, or null
		 */
		private ElevatorLevel shouldReRouteTo(Elevator e, Collection<ElevatorLevel> inServiceLevels) {
			assert e.getState() == Elevator.ElevatorState.MOVING_TO_FLOOR;

			// don't re-route while a discharge is active
			if (e.getDischargeActive()) {
				return null;
			}
			// doesn't have to be the exact position: get a good estimate (!)
			final Point3d currPos = e.getTravelingNode().getGeometryBounds().getMin();
			// Linear interpolation from the current position toward the target. For example, a
			// progress of 0.25 from z 0 toward z 12 gives an estimate of z 3.
			Point3d pickupPt = new Point3d(e.getActiveLevel().pickupNode.getGeometryBounds().getMin());
			pickupPt.sub(currPos);
			pickupPt.scale(e.getPickupProgress());
			pickupPt.add(currPos);

			// sorted by floor priority
			List<ElevatorLevel> sortedFloors = new ArrayList<>(inServiceLevels);
			Collections.sort(sortedFloors, e.getFloorSorter());
			// Floors are visited in priority order. Reaching the active level, or its upper
			// partner, ends the search, so only higher-priority floors can cause a re-route.
			for (ElevatorLevel bestLev : sortedFloors) {
				if (bestLev == e.getActiveLevel() || ((e.isDoubleDeck() && bestLev == e.getDoubleDeckLevelPairs().getUpperLevel(e.getActiveLevel())))) {
					return null;
				}

				if (!bestLev.isHallCallActive() || !e.isLevelInService(bestLev.levelId)) {
					continue;
				}

				// don't stop at the wrong floor of a double-deck pair
				if (e.isDoubleDeck() && e.getLowerLevelFor(bestLev) == e.getActiveLevel()) {
					continue;
				}

				Point3d bestLevPt = bestLev.pickupNode.getGeometryBounds().getMin();
				// All three values are squared distances; comparing them keeps the same order as
				// comparing plain distances.
				double distToBest = currPos.distanceSquared(pickupPt),
						distBestToTarg = pickupPt.distanceSquared(bestLevPt),
						routeDist = currPos.distanceSquared(bestLevPt);

				// re-route only if the level lies roughly on the way
				if (distToBest < routeDist && distBestToTarg < routeDist) {

					return bestLev;
				}
			}
			return null;
		}

		/**
		 * Processes hall calls.
		 *
		 * @param kb the simulation knowledge base
		 * @param e the elevator
		 */
		@Override
		public void processHallCalls(KB kb, Elevator e) {
			Collection<ElevatorLevel> inServiceLevels = e.getInServiceLevels();
			Elevator.ElevatorState state = e.getState();

			if (state == Elevator.ElevatorState.READY) {
				// go to the top priority call floor
				ElevatorLevel top = getTopPriorityHallCall(e, inServiceLevels);
				if (top != null) {
					e.beginPickup(kb, top.levelId);
				}
			} else if (state == Elevator.ElevatorState.MOVING_TO_FLOOR) {
				// if another floor has a higher priority, has requested service, and can be reached in transit...re-route!
				ElevatorLevel top = shouldReRouteTo(e, inServiceLevels);
				if (top != null) {
					e.changePickupTo(kb.getCurrentSimTime(), top.levelId);
				}
			}
		}

		public ElevatorLevel getTopPriorityHallCall(Elevator e,
				Collection<ElevatorLevel> inServiceLevels) {

			List<ElevatorLevel> sortedFloors = new ArrayList<>(inServiceLevels);
			Collections.sort(sortedFloors, e.getFloorSorter());
			// Returns the first floor in sorter order that has an active hall call and is in
			// service, or null if there is none.
			for (ElevatorLevel top : sortedFloors) {
				if (!top.isHallCallActive() || !e.isLevelInService(top.levelId)) {
					continue;
				}
				return top;
			}
			return null;
		}
	}

	/**
	 * Implement a 'sane' general elevator heuristic.
	 */
	static class GeneralElevatorScheduler implements IElevatorScheduler<Elevator>, Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Get 'correct' hallcall based on elevator movement direction first, and
		 * priority of sorted call floors second.
		 *
		 * @param e the elevator
		 * @param inServiceLevels the levels in service
		 * @return the hall call level to serve, or null
		 */
		public ElevatorLevel getFirstCallHall(Elevator e, Collection<ElevatorLevel> inServiceLevels) {

			Elevator.Direction lastDir = e.getLastMovingTravelDir();
			ElevatorLevel nextLevel = e.getNextInserviceLevel();
			Collection<ElevatorLevel> called
					= theUtil.filter(inServiceLevels, lev -> lev.isHallCallActive());

			if (called.size() == 0) {
				return null;
			}

			if (lastDir.moving) {
				// consider calls ahead in the direction of travel
				called = theUtil.filter(called,
						lev -> (lev.equals(nextLevel) || e.getDirection(nextLevel.levelId, lev.levelId).equals(lastDir))
						&& lev.getCallDirs().containsKey(lastDir)); // and dir-agreement

				// keep only calls lying in the direction of travel relative to the active level
				if (e.getActiveLevel() != null) {
					// Also requires that the direction from the call level to the active level
					// equals lastDir.
					called = theUtil.filter(called,
							lev -> e.getDirection(lev.levelId, e.getActiveLevel().levelId).equals(lastDir));
				}
			}

			if (called.size() == 0) {
				// consider all floors, assuming dir agreement with the general direction of travel
				if (e.getState() == Elevator.ElevatorState.READY) {
					Collection<ElevatorLevel> callFloorWithDirection = theUtil.filter(inServiceLevels,
							lev -> lev.isHallCallActive());

					List<ElevatorLevel> forwardCalls = new ArrayList<>(theUtil.filter(callFloorWithDirection,
							lev -> (lev.equals(nextLevel) || e.getDirection(nextLevel.levelId, lev.levelId).equals(lastDir))));
					List<ElevatorLevel> backwardCalls = new ArrayList<>(theUtil.filter(callFloorWithDirection,
							lev -> (lev.equals(nextLevel) || e.getDirection(nextLevel.levelId, lev.levelId).equals(lastDir.opposite()))));

					// Calls on the current heading are preferred; calls in the opposite direction
					// are used only when none exist.
					if (forwardCalls.size() != 0) { // Try to resume on current path first.
						return forwardCalls.stream().max(e.getFloorSorter()).orElse(null);
					} else if (backwardCalls.size() != 0) { // Otherwise, turn around
						return backwardCalls.stream().max(e.getFloorSorter()).orElse(null);
					}
				}
				return null;
			}

			// sort the remaining calls
			List<ElevatorLevel> nextCalls = new ArrayList<>(called);
			Collections.sort(nextCalls, e.getFloorSorter());
			return nextCalls.get(0);
		}

		/**
		 * Move the elevator, if called to do so.
		 *
		 * @param kb the simulation knowledge base
		 * @param e the elevator
		 */
		@Override
		public void processHallCalls(KB kb, Elevator e) {
			ElevatorLevel levelToServe = getFirstCallHall(e, e.getInServiceLevels());
			if (e.isDoubleDeck()) {
				// For a double-deck elevator, the chosen level is replaced by the lower level of
				// its pair.
				levelToServe = e.getLowerLevelFor(levelToServe);
			}

			if (levelToServe != null) {
				if (e.getState().equals(Elevator.ElevatorState.READY)) {
					e.beginPickup(kb, levelToServe.levelId);
				}

				// This is checked after the READY branch, so if beginPickup leaves the elevator
				// MOVING_TO_FLOOR, the state is read again here. The equality tests keep it from
				// re-targeting the level it is already heading to or standing at.
				if (e.getState().equals(Elevator.ElevatorState.MOVING_TO_FLOOR)) {
					if (!levelToServe.equals(e.getActiveLevel()) && !levelToServe.equals(e.getCurrentLevel())) {
						e.changePickupTo(kb.getCurrentSimTime(), levelToServe.levelId);
					}
				}
			}
		}
	}

	/**
	 * Identity key for a set of linked elevators.
	 */
	static class KeyObj implements Serializable {

		/**
		 * Has no fields and no equals override, so every instance is a distinct map key.
		 */
		private static final long serialVersionUID = 3316529401959403292L;
	}
}
