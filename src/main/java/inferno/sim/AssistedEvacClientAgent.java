/*
 * Holds an occupant that needs assistance and the helper agents attached at fixed offsets around
 * it. Helpers queue reservations with requestReservation; preMoveAssistedEvacClients turns the
 * queued requests into slot indices and then recomputes every slot's target point on the mesh.
 * Helpers then take their slot through attachAgent and leave it through detachAgent. update
 * recomputes the occupancy flags, claims or releases formationLeader on the central occupant, and
 * blocks the central agent's movement until every slot is filled, unless the group is detaching
 * near its exit. The transient collections are saved and restored separately through
 * writeSelfRefData and readSelfRefData, in the same order.
 */
package inferno.sim;

import common.geom.Trig;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.ShapeTrace;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class AssistedEvacClientAgent implements IAgent, IFormationLeaderAgent, Serializable {
	
	static final long serialVersionUID = 1l;
	
	private Occupant occ;
	/**
	 * The helper held in each slot, or null if the slot is empty. It is indexed like
	 * attachedAgentsPositions.
	 */
	private transient OccAgent[] attachedAgents;
	private int requiredAttachedAgentsCount;
	private int reservedSpotsCount;
	private boolean isFullyOccupied = false, isUnoccupied = true;
	private boolean detach = false;
	
	final TriPoint[] attachedAgentsPositions;//absolute positions
	/**
	 * Requests queued during the current step as (helper, remaining path distance). They are
	 * sorted and then discarded by resolveReservations.
	 */
	private transient List<Pair<OccAgent,Double>> reservations = new ArrayList<Pair<OccAgent,Double>>();
	/**
	 * Maps each helper to its reserved slot index. A reservation stays in place after the helper
	 * attaches and is dropped by cancelReservation.
	 */
	private transient Map<OccAgent,Integer> reservedSpots = new ConcurrentHashMap<OccAgent, Integer>();
	private int attachedAgentsCount;
	/**
	 * Maps each attached helper, by identity, to its slot. getAttachedAgentsPos reads it.
	 */
	private transient Map<OccAgent, Integer> indexMap  = new IdentityHashMap<OccAgent,Integer>();
	/**
	 * Free slot indices. The PriorityQueue always hands out the lowest free index first.
	 */
	private PriorityQueue<Integer> remainingFreeAttachedAgentsPositions;
	
	/**
	 * Door queues the formation is currently crossing. While an entry exists, isFreePassDoor
	 * reports true for that door.
	 */
	private transient Map<DoorQueue, AssistedEvacClientAgent$DoorCrossing> freePassDoors = new HashMap<>();

	private OccAgent agent;

	/**
	 * Offsets relative to the central agent, one per slot. Their count fixes
	 * requiredAttachedAgentsCount.
	 */
	private List<Point3d> staticAttachedAgentsPositions;

	private KB kb;
	private boolean willEnd = false;
	
	
	
	public AssistedEvacClientAgent(Occupant occ, OccAgent agent, List<Point3d> attachedAgentsRelativePositions, KB kb) {
		this.occ = occ;
		this.agent = agent;
		this.staticAttachedAgentsPositions = attachedAgentsRelativePositions;
		this.kb = kb;
		
		requiredAttachedAgentsCount = attachedAgentsRelativePositions.size();
		attachedAgentsPositions = new TriPoint[requiredAttachedAgentsCount];
		// Every slot starts at one shared TriPoint at positive infinity with no triangle, so the
		// first position update cannot match it and always computes a new point.
		Arrays.fill(attachedAgentsPositions, new TriPoint(null, new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));
		
		// This array must exist before init, because init's position update reads it.
		this.attachedAgents = new OccAgent[requiredAttachedAgentsCount];
		init(kb, kb.getParams());
		
	}
	
	/**
	 * Writes the transient fields in a fixed order. readSelfRefData must read them back in that
	 * same order.
	 */
	public void writeSelfRefData(ObjectOutputStream out) throws IOException {
		out.writeObject(attachedAgents);
		out.writeObject(freePassDoors);
		out.writeObject(reservations);
		out.writeObject(reservedSpots);
		out.writeObject(indexMap);
	}
	
	@SuppressWarnings("unchecked")
	public void readSelfRefData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		attachedAgents = (OccAgent[]) in.readObject();
		freePassDoors = (Map<DoorQueue, AssistedEvacClientAgent$DoorCrossing>) in.readObject();
		reservations = (List<Pair<OccAgent, Double>>) in.readObject();
		reservedSpots = (Map<OccAgent, Integer>) in.readObject();
		indexMap = (Map<OccAgent, Integer>) in.readObject();
	}
	
	/**
	 * Resolving first lets a helper that was just granted a reservation affect its slot's trace in
	 * the same step. Without an update packet, every path change is accepted.
	 */
	public void preMoveAssistedEvacClients(KB kb) {
		resolveReservations();
		UpdatePacket up = agent.getUpdatePacket();
		updateAttachedAgentsPositions(kb, occ.loc, occ.orient, up != null ? up.seek.transientPathFilter : Filters.alwaysTrue());
	}
	
	/**
	 * Returns true only when at least one helper is attached, the current goal is an ExitGoal, and
	 * the finite remaining path is shorter than the enclosing radius plus 1. For example, with a
	 * radius of 0.3 and 1.2 remaining, 1.2 < 1.3, so the helpers detach.
	 */
	private boolean shouldHelpersDetach(KB kb) {
		if (attachedAgentsCount == 0) {
			return false;
		}
		if (!(AiUtil.getCurrentGoalInstance(agent).getGoal() instanceof ExitGoal)) {
			return false;
		}
		
		double distRemaining = agent.getPathFollow().getRemainingDistance(agent, true);
		if (!Double.isFinite(distRemaining)) {
			return false;
		}
		
		return distRemaining < occ.bodyShape.getEnclosingRadius() + 1;
	}
	
	/**
	 * Sorts the requests by ascending distance, passing 1e-6 as the tolerance argument, and breaks
	 * ties by higher priority first. Each requester not yet reserved is then given the lowest free
	 * slot until all slots are reserved or none are free. The list is cleared either way, so a
	 * request that got no slot must be made again in a later step.
	 */
	private void resolveReservations() {
		
		reservations.sort(new Comparator<Pair<OccAgent, Double>>() {

			@Override
			public int compare(Pair<OccAgent, Double> o1, Pair<OccAgent, Double> o2) {
				int c;
				//both infinite distances count as equal
				if (Double.isInfinite(o1.v2) && Double.isInfinite(o2.v2)) {
					c = 0;
				} else {
					c = theUtil.compare(o1.v2, o2.v2, 1e-6);
				}
				if (c != 0) {
					return c;
				}
				
				// The comparison is negated so that the occupant with the higher priority sorts
				// earlier.
				c = -Double.compare(o1.v1.getOcc().priority, o2.v1.getOcc().priority);
				
				return c;
			}
		});
		
		for (Pair<OccAgent, Double> req : reservations) {
			if (reservedSpotsCount == requiredAttachedAgentsCount) {
				break;
			}
			// A helper that already holds a spot is skipped, so duplicate requests in one step
			// never take two slots.
			if (reservedSpots.get(req.v1) != null) {
				continue;
			}
			if (!remainingFreeAttachedAgentsPositions.isEmpty()) {
				
				Integer nextFreeAttachedAgentPosition = remainingFreeAttachedAgentsPositions.poll();
				reservedSpotsCount++;
				reservedSpots.put(req.v1, nextFreeAttachedAgentPosition);
				
			} else {
				break;
			}
		}
		
		reservations.clear();
	}

	/**
	 * Called from the constructor. It computes the first slot positions, fills the free queue with
	 * indices 0..n-1, and runs update with dt 0 to set the flags and the can-move state.
	 */
	@Override
	public boolean init(KB kb, Param params) {
		remainingFreeAttachedAgentsPositions = new PriorityQueue<Integer>();
		updateAttachedAgentsPositions(kb, occ.loc, occ.orient, Filters.alwaysTrue());
		for (int i = 0; i < attachedAgentsPositions.length; i++) {
			remainingFreeAttachedAgentsPositions.add(i);
		}
		update(kb, params, 0.);
		return true;
	}
	
	/**
	 * Places offset i around the central position and rotates it by the angle Trig.angle returns
	 * for the orientation. If the result equals the helper's current point and that point lies on
	 * a triangle, the current TriPoint is reused. Otherwise the lambda traces to the target.
	 */
	public TriPoint getDesiredHelperPosition(KB kb, Point3d centralAgentCurrentPosition, Vector3d centralAgentOrientation, int i, OccAgent helper, TriPoint helperCurrentTp, Predicate<PathChange> pf) {
		BiFunction<TriPoint, Point3d, TriPoint> findPointPathable = (TriPoint cur, Point3d next) -> {
			Predicate<PathChange> filter = pf;
			Pair<ANode, DoorDir> targetDoor = agent.getTargetDoor(false);
			if (targetDoor != null) {
				// When the central agent has a target door, a path change passes only if the
				// rejectAllFlowrateDoors edge filter accepts it or acceptDoorDir accepts it for
				// that door and direction.
				filter = Filters.and(
						filter,
						Filters.or(
							PathFilters.filterEdges(EdgeFilters.rejectAllFlowrateDoors(kb)),
							PathFilters.acceptDoorDir(targetDoor.v1, targetDoor.v2)
						)
				);
			}

			TriPoint found = findPointOnMesh(agent.getLoc(), next, helper, filter);
			// With no helper, or no current point on a triangle, only the trace from the central
			// agent is used. With no helper, findPointOnMesh returns the raw target with no
			// triangle.
			if (helper == null || cur == null || cur.tri == null) {
				return found;
			}
			

			double newD = Util.dist2d(found.p, next);
			TriPoint curAdv = findPointOnMesh(cur, next, helper, filter);
			double curD = Util.dist2d(curAdv.p, next);
			
			// Keeps whichever trace ends nearer the target in 2D, and on a tie keeps the one from
			// the central agent. For example, if found ends 0.2 from the target and curAdv ends
			// 0.5 away, found is returned.
			if (newD <= curD) {
				return found;
			}
			
			return curAdv;
		};
		
		Point3d position = centralAgentCurrentPosition;
		Point3d staticAttachedAgentPosition = staticAttachedAgentsPositions.get(i);
		Point3d rotatedPosition = new Point3d(staticAttachedAgentPosition);
		rotatedPosition.add(centralAgentCurrentPosition);
		
		double angle = Trig.angle(new Vector3d(1, 0, centralAgentCurrentPosition.z), centralAgentOrientation);
			
		PolygonShape.rotatePoint(rotatedPosition, position, angle);
		if (rotatedPosition.equals(helperCurrentTp.p) && helperCurrentTp.tri != null) {
			return helperCurrentTp;
		} else {
			return findPointPathable.apply(helperCurrentTp, rotatedPosition);
		}

		
	}
	
	/**
	 * Builds a slot-to-helper array from the reservations, so that a slot with only a reservation
	 * still traces with that helper. An attached helper takes precedence over a reservation.
	 */
	private void updateAttachedAgentsPositions(KB kb, Point3d newMultiAgentPosition, Vector3d newMultiAgentOrientation, Predicate<PathChange> pf) {
		OccAgent[] attachedAgentsWithReservations = new OccAgent[staticAttachedAgentsPositions.size()];
		for (Map.Entry<OccAgent, Integer> reservedSpot : reservedSpots.entrySet()) {
			attachedAgentsWithReservations[reservedSpot.getValue()] = reservedSpot.getKey();
		}
		
		for (int i = 0; i < staticAttachedAgentsPositions.size(); i++) {
			TriPoint curTp = attachedAgentsPositions[i];
			OccAgent helper = attachedAgents[i];

			helper = (helper == null) ? attachedAgentsWithReservations[i] : helper;
			
			attachedAgentsPositions[i] = getDesiredHelperPosition(kb, newMultiAgentPosition, newMultiAgentOrientation, i, helper, curTp, pf);
		}
	}
	
	/**
	 * A BackupTpSource is unwrapped to its desired source, and any other kind of source than
	 * AttachmentTpSrc is refused with false. The reservation is left in place; detachAgent cancels
	 * it.
	 */
	public synchronized boolean attachAgent(OccAgent newAg, ITpSource tpSource) {
		
		if (tpSource instanceof ITpSource.BackupTpSource) {
			tpSource = ((ITpSource.BackupTpSource)tpSource).desired;
		}
		
		assert tpSource instanceof AssistedEvacClientAgent$AttachmentTpSrc;
		
		if (!(tpSource instanceof AssistedEvacClientAgent$AttachmentTpSrc)) {
			return false;
		}
		
		AssistedEvacClientAgent$AttachmentTpSrc ats = (AssistedEvacClientAgent$AttachmentTpSrc)tpSource;
		assert ats.ix != -1;
		attachedAgents[ats.ix] = newAg;
		
		indexMap.put(newAg, ats.ix);
		
		newAg.getOcc().isPassive = true;
		newAg.getOcc().formationLeader = this;
		attachedAgentsCount++;
		return true;
		
	}
	
	public boolean isFullyOccupied()
	{

		return isFullyOccupied;
		
	}
 	public boolean isUnoccupied()
	{

 		return isUnoccupied;

 	}
	
	public boolean shouldDetach()
	{
		return detach || agent.isDone();
	}
	
	/**
	 * Clears only the first slot whose helper equals w, restores that helper's passive and leader
	 * fields, and releases its reservation. When no helpers remain, including when w was not
	 * attached, the movement state is refreshed and willEnd is set.
	 */
	public synchronized void detachAgent(OccAgent w)
	{
		for (int i = 0; i < attachedAgents.length; i++) {
			if (attachedAgents[i] == null || !attachedAgents[i].equals(w)) {
				continue;
			}
			attachedAgents[i] = null;
			indexMap.remove(w);
			w.getOcc().isPassive = false;
			w.getOcc().formationLeader = null;
			attachedAgentsCount--;
			cancelReservation(w);
			break;
		}
		
		if (attachedAgentsCount == 0){
			updateMovement();
			this.willEnd = true;
		}
	}
	
	/**
	 * The request only takes effect at the next resolveReservations.
	 */
	public synchronized void requestReservation(OccAgent myAg, double pathDistanceRemaining) {
		reservations.add(new Pair<OccAgent, Double>(myAg, pathDistanceRemaining));
	}
	
	/**
	 * 
	 * @param myAg
	 * @return whether a reservation existed and was cancelled
	 */
	public synchronized boolean cancelReservation(OccAgent myAg) {
		Integer prevResPos;
		if ((prevResPos = reservedSpots.get(myAg)) != null) {
			reservedSpots.remove(myAg);
			reservedSpotsCount--;

			remainingFreeAttachedAgentsPositions.add(prevResPos);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a new source on each call, which captures the slot's position at that moment.
	 */
	public AssistedEvacClientAgent$AttachmentTpSrc getReservedSpot(OccAgent myAg) {
		Integer resPos;
		if (((resPos = reservedSpots.get(myAg)) == null)) {
			return null;
		}
		return new AssistedEvacClientAgent$AttachmentTpSrc(this, resPos);
	}
	
	public ITpSource getReservedSpotWithBackup(OccAgent myAg) {
		AssistedEvacClientAgent$AttachmentTpSrc ats = getReservedSpot(myAg);
		if (ats == null) {
			return null;
		}
		// The helper's own agent position is paired with the slot as the backup source.
		return new ITpSource.BackupTpSource(ats, new ITpSource.AgentTpSource(myAg));
	}

	/**
	 * For a helper that is not attached, pos is null, and unboxing it in the constructor call
	 * throws NullPointerException.
	 */
	public synchronized ITpSource getAttachedAgentsPos(OccAgent myAg) {
		Integer pos = indexMap.get(myAg);
		assert pos != null;
		return new AssistedEvacClientAgent$AttachmentTpSrc(this, pos);
	}
	
	public boolean isAttached(OccAgent w)
	{
		return getAttachedSpot(w) != -1;
	}
	
	/**
	 * The scan uses Objects.equals, so passing null returns the first empty slot. isAttached(null)
	 * is therefore true whenever a slot is empty.
	 */
	public int getAttachedSpot(OccAgent w) {
		for (int i = 0; i < attachedAgents.length; i++) {
			if (Objects.equals(attachedAgents[i], w)) {
				return i;
			}
		}
		return -1;
	}
	
	public Set<OccAgent> getReservedSpots()
	{
		// This is the live key set of the map, not a copy.
		return reservedSpots.keySet();
	}
	
	public boolean isPartiallyReserved() {
		// True when at least one slot is reserved but not every slot.
		return reservedSpotsCount > 0 && reservedSpotsCount < requiredAttachedAgentsCount;
	}
	
	public boolean isFullyReserved() {
		return reservedSpotsCount == requiredAttachedAgentsCount;
	}
	
	public int getMissingReservationCount() {
		return requiredAttachedAgentsCount - reservedSpotsCount;
	}
	
	public int getMissingAttachedAgentsCount() {
		return requiredAttachedAgentsCount - attachedAgentsCount;
	}
	
	public int getAttachedAgentsCount() {
		return attachedAgentsCount;
	}
	
	public int getRequiredAttachedAgentsCount() {
		return requiredAttachedAgentsCount;
	}

	@Override
	public List<OccAgent> getFormation() {
		List<OccAgent> ret = new ArrayList<>();
		getFormation(ret::add);
		return ret;
	}
	
	/**
	 * The central agent comes first, followed by the attached helpers in slot order, with empty
	 * slots skipped. getFormationSize is therefore 1 plus the attached count.
	 */
	public void getFormation(Consumer<OccAgent> consumer) {
		consumer.accept(agent);
		for (OccAgent a : attachedAgents) {
			if (a != null) {
				consumer.accept(a);
			}
		}
	}

	@Override
	public int getFormationSize() {
		return getFormation().size();
	}

	@Override
	public synchronized void formationCrossingDoor(DoorQueue dq, OccAgent g, DoorDir passThroughDir) {
		AssistedEvacClientAgent$DoorCrossing dc = freePassDoors.get(dq);
		if (dc == null) {
			List<OccAgent> crossMembers = new ArrayList<>(Arrays.asList(attachedAgents));
			crossMembers.add(agent);
			dc = new AssistedEvacClientAgent$DoorCrossing(crossMembers, passThroughDir);
			freePassDoors.put(dq, dc);
		}
		if (passThroughDir.equals(dc.doorDir)) {
			dc.addCrossing(g);
		} else {
			dc.removeCrossing(g);
		}
		if (dc.allCrossed() || dc.allBackedUp()) {
			freePassDoors.remove(dq);
		}
	}

	@Override
	public boolean isFreePassDoor(DoorQueue dq) {
		return freePassDoors.containsKey(dq);
	}

	@Override
	public boolean isPartiallyInNodeFormation(ANode node) {
		return getFormation().stream().anyMatch(a -> Objects.equals(a.getOcc().curNode, node));
	}

	@Override
	public boolean formationInLimitedNode() {
		List<OccAgent> form = getFormation();
		if (form.isEmpty()) {
			return false;
		}
		for (OccAgent a : form) {
			// Any member standing in a node whose occupant limit is not Integer.MAX_VALUE makes
			// the formation count as limited.
			if (a.getOcc().curNode.getMaxOccupants() != Integer.MAX_VALUE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Repeatedly traces a cylinder, whose radius is the smaller of the two agents' radii, from
	 * fromTp toward the target, sliding the direction along any wall it hits. It stops within 0.1
	 * in 2D, when a trace gains no ground, or when the trace returns null, and returns the last
	 * point reached. For example, a start 2.0 away that traces to 1.5 and then to 1.1 continues; a
	 * further trace that is still 1.1 away stops and returns the 1.1 point.
	 */
	private TriPoint findPointOnMesh(TriPoint fromTp, Point3d to, OccAgent carrier,
			Predicate<PathChange> filter ) {
		Mesh m = this.kb.getMesh();
		TriPoint start = fromTp;
		
		if (carrier == null) {
			return new TriPoint(null, to);
		}
		
		double radius = Math.min(
				agent.getGeometryRadius(),
				carrier != null ? carrier.getGeometryRadius() : Double.POSITIVE_INFINITY);
		
		
		
		TriPoint lastOK = start;
		Vector3d dir = Util3D.vector(start.p, to);
		dir.z = 0;
		double prevDist = dir.length();
		double dist = prevDist;
		double maxEps = 1e-1;
		CylinderShape colShape;
		// advance toward the target, sliding along walls, until close enough or no progress is made
		while (dist > maxEps) {
			colShape = new CylinderShape(start.p, radius, radius, 0, dir, occ.id);
			ShapeTrace trace = m.traceMovingShape(start, dir, filter, 1, colShape);
			if (trace == null) {
				lastOK = start;
				break;
			}
			dist =  Util.dist2d(trace.loc.p, to);
			
			// lastOK stays at the previous point, so a trace that gains no ground is never
			// returned.
			if (dist >= prevDist) {
				// Stuck?
				break;
			} else if (dist <= maxEps) {
				lastOK = trace.loc;
				break;
			} else {
				lastOK = trace.loc;
				start = trace.loc;
				prevDist = dist;
				dir = Util3D.vector(start.p, to);
				dir.z = 0;
				if (trace.boundary != null) {
					List<WingedEdge> changes = Collections.singletonList(trace.boundary);
					WallSlider slide = new WallSlider(start.p, filter, changes );
					dir = slide.slide(dir, false);
				}
			}
		}
		return lastOK;
	}
	
	@Override
	public boolean isDone()
	{
		return false;
	}
	
	@Override
	public void preMove(KB kb, Param params, double dt)
	{
		
	}
	
	/**
	 * The assertion requires that no other leader is set while helpers are attached. The leader is
	 * released once the count drops to zero.
	 */
	@Override
	public void update(KB kb, Param params, double dt)
	{
		this.isFullyOccupied = attachedAgentsCount == requiredAttachedAgentsCount;
		this.isUnoccupied = attachedAgentsCount == 0;
		if (attachedAgentsCount == 0) {
			if (this.occ.formationLeader == this) {
				this.occ.formationLeader = null;
			}
		} else {
			assert this.occ.formationLeader == null || this.occ.formationLeader == this
				: String.format("Formation leader unexpectedly set to %s", this.occ.formationLeader.getName());
			if (this.occ.formationLeader == null) {
				this.occ.formationLeader = this;
			}
		}
		updateMovement();
	}
	
	/**
	 * Once set, detach is never cleared by this class. It also drops every reservation and turns
	 * off requiresAssistance.
	 */
	private void updateMovement() {
		if (shouldHelpersDetach(kb)) {
			this.detach = true;
			agent.getOcc().requiresAssistance = false;
			reservedSpots.clear();
		}
		updateCanMove();
	}
	
	
	/**
	 * The central agent is blocked only when it requires assistance, not every slot is filled, and
	 * the group is not detaching. For example, 1 of 2 helpers with detach false gives canMove
	 * false.
	 */
	public void updateCanMove()
	{
		boolean cmAI;
		
		//Stop central patient agents from moving if it is not fully occupied
		if(occ.requiresAssistance && !isFullyOccupied() && !detach)
		{
			cmAI = false;
		}
		else
			cmAI = true;
		
		// Change the canMove flag for the AI in the occAgent for the central agent in the group
		agent.setCanMove(cmAI);
	}

	@Override
	public String getName() {
		return agent.getName();
	}

	@Override
	public OccAgent getOccAgent() {
		return agent;
	}

	@Override
	public int getFormationCorrespondingOccCount() {
		// Sums the corresponding occupant counts of the central agent and every attached helper.
		int r = 0;
		for (OccAgent h : getFormation()) {
			r += h.getCorrespondingOccCount();
		}
		return r;
	}
	
	public Occupant getOcc() {
		return getOccAgent().getOcc();
	}

	/**
	 * Becomes true when a detach leaves no helpers attached, and nothing in this class resets it.
	 */
	public boolean willEnd() {
		return willEnd;
	}
}
