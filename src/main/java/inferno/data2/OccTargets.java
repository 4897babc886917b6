/*
 * Coordinates reservations of a list of targets by occupants. Requests and cancellations are
 * recorded on each target right away and queued, and resolveReservations then settles them in one
 * pass. For request types that keep one target, occupants asking for several contested targets are
 * settled in rounds, each winner leaving the contest after its first award; then every queued
 * target resolves its own remaining requests in parallel. Afterwards the targets each occupant
 * holds are stored per occupant id and the request queues are emptied, so getReservations reflects
 * requests only after a resolve.
 */
package inferno.data2;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.mtproc.MTProcessor;

public class OccTargets implements Serializable  {
	private static final long serialVersionUID = 1L;

	/**
	 * SINGLE requests go through the contest in resolveReservations; ALL requests are left to each
	 * target's own resolve.
	 */
	public static enum ReservationType {
		SINGLE(true), ALL(false);
		
		public final boolean keepOne;
		private ReservationType(boolean keepOne) {
			this.keepOne = keepOne;
		}
	}

	private final List<OccTarget> d_targets = new ArrayList<>();
	/**
	 * Holds targets touched by requests or cancellations since the last resolve, and also serves
	 * as the lock guarding the request maps.
	 */
	private final Set<OccTarget> d_toResolve = new LinkedIdentityHashSet();
	private final Set<OccTarget> d_canceled = new LinkedIdentityHashSet();
	/**
	 * Maps an occupant id to the targets it holds; only resolveReservations changes it.
	 */
	private final Map<Integer, List<OccTarget>> d_reservedTargets = new HashMap<>();
	/**
	 * Maps each request type to occupant ids and the targets they asked for, in request order,
	 * which sets the order targets are tried in the contest.
	 */
	private final Map<ReservationType, Map<Integer, Set<OccTarget>>> d_requestedTargets = new EnumMap<>(ReservationType.class);
	/**
	 * Transient, so it is null after deserialization and is created on first use in
	 * resolveReservations.
	 */
	private transient MTProcessor d_processor;
	
	public void add(OccTarget target) {
		d_targets.add(target);
	}
	
	public void initTargets() {
		// Ascending priority value puts the highest-priority targets first.
		Collections.sort(d_targets, (a, b) -> Double.compare(a.priority, b.priority));
	}
	
	public List<OccTarget> getAll() {
		return Collections.unmodifiableList(d_targets);
	}
	
	/**
	 * Requests a reservation of the target for the occupant. When several targets are
	 * requested, call this once for each target.
	 * @param kb
	 * @param occ
	 * @param target
	 * @param priority
	 * @param type
	 */
	public boolean requestReservation(KB kb, OccAgent occ, OccTarget target, double priority, ReservationType type) {
		// The target refuses when it is already held. If the occupant already asked for this
		// target under another type, no entry is added for this type and the target is not queued
		// here, though the target itself keeps the request with this call's priority.
		if (target.requestReservation(kb, occ, priority)) {
			synchronized (d_toResolve) {
				boolean isUniqueReserved = d_requestedTargets.entrySet()
						  .stream()
						  .filter((Map.Entry<ReservationType, Map<Integer, Set<OccTarget>>> e) -> {
								return e.getKey() != type && e.getValue().getOrDefault(occ.getId(), Collections.emptySet()).contains(target);
							})
						  .findAny()
						  .isPresent();
				if (!isUniqueReserved) {
					d_toResolve.add(target);
					d_requestedTargets.computeIfAbsent(type, k -> new HashMap<>()).computeIfAbsent(occ.getId(), k -> new LinkedIdentityHashSet()).add(target);
				}
			}
			return true;
		}
		return false;
	}

	public boolean cancelReservation(KB kb, OccAgent occ, OccTarget target) {
		// Succeeds when the occupant holds the target or had a pending request on it; queuing the
		// target in both sets lets the next resolve release a flagged hold and update the holder's
		// list.
		if (target.cancelReservation(kb, occ)) {
			synchronized (d_toResolve) {
				//remove the occupant's pending requests for this target
				for (Map<Integer, Set<OccTarget>> reservations : d_requestedTargets.values()) {
					Set<OccTarget> targets = reservations.get(occ.getId());
					if (targets != null) {
						targets.remove(target);
						if (targets.isEmpty()) reservations.remove(occ.getId());
					}
				}

				d_toResolve.add(target);
				d_canceled.add(target);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Resolve all pending reservation requests and cancellations
	 */
	public void resolveReservations(KB kb) throws ExecutionException {
		// With nothing queued there is nothing to do, and the processor is not created.
		if (d_toResolve.isEmpty()) {
			return;
		}		
		
		if (d_processor == null) {
			d_processor = new MTProcessor(Engine.getNumProcThreads(), MTProcessor.Schedule.GUIDED, kb.getThreadPool());
		}
		
		//now remove all from reserved that are canceled
		for (OccTarget target : d_canceled) {
			// Cancelling a held reservation only flags it, so the holder id is still readable
			// here; targets where only a pending request was cancelled report -1 and are skipped.
			int reservedBy = target.getReservedOcc();
			if (reservedBy != -1) {
				List<OccTarget> reserved = d_reservedTargets.getOrDefault(reservedBy, Collections.emptyList());
				if (!reserved.isEmpty()) {
					reserved.remove(target);
				}
			}
		}
		
		//for types that keep one target, give each contested target to a single requester
		for (Map.Entry<ReservationType, Map<Integer, Set<OccTarget>>> e : d_requestedTargets.entrySet()) {
			final ReservationType type = e.getKey();
			if (!type.keepOne) continue;
			
			Map<Integer, Set<OccTarget>> requests = e.getValue();

			// Only targets asked for by an occupant that requested more than one enter the
			// contest.
			Set<OccTarget> anyRequested = new IdentityHashSet();
			requests.values()
					 .stream()
					 .filter((Set<OccTarget> reqSet) -> reqSet.size() > 1)
					 .forEach((Set<OccTarget> reqSet) -> {
						 anyRequested.addAll(reqSet);
					 });
			
			if (anyRequested.isEmpty()) continue;
			
			Map<OccTarget, List<Integer>> targetOccs = new LinkedIdentityHashMap<>(); 
			// In each round every remaining occupant takes, and removes from its set, its next
			// target still in the contest, and drops out when none is left. Each target then goes
			// to the best of its takers by target.compare. For example, if occupants 1 and 2 both
			// ask for A and then B at equal priority, round one gives A to 1 and round two gives B
			// to 2.
			while (!requests.isEmpty() && !anyRequested.isEmpty()) {
				targetOccs.clear();
				for (Iterator<Map.Entry<Integer, Set<OccTarget>>> iter = requests.entrySet().iterator(); iter.hasNext();) {
					final Map.Entry<Integer, Set<OccTarget>> s = iter.next();
					
					final int occ = s.getKey();
					final Set<OccTarget> set = requests.get(occ);
					
					OccTarget requestedTarget = null;
					for (Iterator<OccTarget> iter2 = set.iterator(); iter2.hasNext();) {
						OccTarget target = iter2.next();
						iter2.remove();
						if (anyRequested.contains(target)) {
							requestedTarget = target;
							break;
						}
					}
					if (requestedTarget == null) {
						iter.remove();
					}
					else {
						targetOccs.computeIfAbsent(requestedTarget, (k) ->new ArrayList<>())
								  .add(occ);
					}
				}
				//now have a map of targets with the requestors.
				for (Map.Entry<OccTarget, List<Integer>> e2 : targetOccs.entrySet()) {
					OccTarget target = e2.getKey();
					List<Integer> occs = e2.getValue();
					// Removing the target keeps later rounds from offering it again.
					anyRequested.remove(target);
					
					int winner = occs.stream().min((a, b)->target.compare(a, b)).get();
					target.setWinner(kb, winner);
					
					requests.remove(winner);
				}
			}
		}
		
		//now resolve all targets in parallel
		d_processor.process(new ArrayList<>(d_toResolve), (OccTarget target, int threadId, int idx) -> {
			target.resolveReservations(kb);
		});
		
		//requests are handled
		d_requestedTargets.clear();
		
		//record each resolved reservation under its occupant
		List<List<OccTarget>> priorityList = new ArrayList<>();
		// Each held target is added once to its holder's list, and a list reaching two or more
		// entries is queued for the id sort below.
		for (OccTarget target : d_toResolve) {
			int targetOcc = target.getReservedOcc();
			if (targetOcc != -1) {
				List<OccTarget> occTargets = d_reservedTargets.computeIfAbsent(targetOcc, (k) -> new ArrayList<>(2));
				if (!occTargets.contains(target)) {
					occTargets.add(target);
					if (occTargets.size() > 1) priorityList.add(occTargets);
				}
			}
		}
		
		//sort lists holding several reservations by target id
		for (List<OccTarget> prioritize : priorityList) {
			Collections.sort(prioritize, (a, b) -> Integer.compare(a.id, b.id));
		}
		
		d_toResolve.clear();
		d_canceled.clear();
	}
	
	public List<OccTarget> getReservations(OccAgent occupant) {
		// Returns a read-only view, which is empty when the occupant holds nothing.
		return Collections.unmodifiableList(d_reservedTargets.getOrDefault(occupant.getId(), Collections.emptyList()));
	}
	
	/**
	 * The all flag cancels held reservations and the everything flag cancels pending requests; the
	 * result is true when the occupant had any of the chosen kind.
	 */
	public boolean cancelReservations(KB kb, OccAgent occ, boolean all, boolean everything) {
		boolean occCanceled = false;
		if (all) {
			List<OccTarget> reservations = getReservations(occ);
			// cancelReservation only flags and queues, and the held list changes only at the next
			// resolve, so this loop walks an unchanging list.
			if (!reservations.isEmpty()) {
				occCanceled = true;
				for (OccTarget target : reservations) {
					cancelReservation(kb, occ, target);
				}
			}
		}
		if (everything) {
			synchronized (d_toResolve) {
				for (Map<Integer, Set<OccTarget>> reservations : d_requestedTargets.values()) {
					Set<OccTarget> targets = reservations.get(occ.getId());
					if (targets != null) {
						occCanceled = true;
						// A copy is walked because cancelReservation removes the target from this
						// set; the lock it takes again is reentrant.
						for (OccTarget target : new ArrayList<>(targets)) {
							cancelReservation(kb, occ, target);
						}
					}
				}
			}
		}
		return occCanceled;
	}
}
