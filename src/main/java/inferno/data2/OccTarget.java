package inferno.data2;

import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Target that at most one occupant holds at a time. A holder id of -1 means open.
 */
public class OccTarget implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public final int id;
	public final String name;
	/** This is the target surface or general location representation in 3D. */
	public final TriPoint location;
	/** Defines the particular orientation at this location */
	public final Vector3d orient;
	/** Lower numbers indicate higher priorities. */
	public final double priority;
	
	/**
	 * Pending requests as occupant id to priority, kept in insertion order. The lock on this map
	 * guards it.
	 */
	private Map<Integer, Double> d_reservations = new LinkedHashMap<>();
	private int				d_chosenOcc = -1;
	private int				d_nReserveConflicts = 0;
	private double			d_reserveTime;
	private boolean 		d_cancelReservation = false;
	
	public OccTarget(int id, String name, TriPoint location, Vector3d orient, double priority) {
		this.id = id;
		this.name = name;
		this.location = location;
		this.orient = orient;
		this.priority = priority;
	}
	
	public PointSeekArea asSeekArea() {
		return new PointSeekArea(location, 0.5, orient, 0);
	}
	
	public boolean isOpen() {
		return d_chosenOcc == -1;
	}
	
	public boolean isReserved() {
		return d_chosenOcc != -1;
	}
	
	public boolean isReserved(OccAgent occ) {
		return d_chosenOcc == occ.getId();
	}
	
	protected boolean requestReservation(KB kb, OccAgent occ, double priority) {
		// Requests are refused while a holder exists.
		if (!isOpen()) {
			return false;
		}
		synchronized (d_reservations) {
			if (!isOpen()) {
				return false;
			}
			d_reservations.put(occ.getId(), priority);
		}
		return true;
	}
	
	/* Cancel the occupant's reservation or pending request. A held reservation is
	 * only flagged here and released on the next resolve.
	 */
	protected boolean cancelReservation(KB kb, OccAgent occ) {
		// A holder's cancel is only flagged. The holder stays in place until the next
		// fulfillCancellation.
		if (occ.getId() == d_chosenOcc) {
			synchronized(this) {
				d_cancelReservation = true;
			}
			return true;
		}
		else if (isOpen()) {
			final boolean rc;
			synchronized (d_reservations) {
				rc = (d_reservations.remove(occ.getId()) != null);
			}
			return rc;
		}
		return false;
	}
	
	protected boolean isCanceled() {
		return d_cancelReservation;
	}
	
	protected void resolveReservations(KB kb) {
		fulfillCancellation(kb);
		
		synchronized (d_reservations) {
			if (d_reservations.isEmpty()) return;
			
			// The lowest priority wins, with ties going to the lowest id. For example, {7:2.0, 3:2.0,
			// 5:1.0} picks 5. get() cannot fail because the map was checked non-empty above.
			setWinner(kb, d_reservations.entrySet().stream()
								.map((Map.Entry<Integer, Double> entry) -> 
									new Pair<>(entry.getKey(), entry.getValue()))
								.min(OccTarget::compareEntries)
								.get()
								.v1);
		}
	}

	/**
	 * Releasing the holder also resets the conflict count and stamps the release time.
	 */
	private void fulfillCancellation(KB kb) {
		if (d_cancelReservation) {
			d_cancelReservation = false;
			d_chosenOcc = -1;
			d_reserveTime = kb.getCurrentSimTime();
			d_nReserveConflicts = 0;
		}
	}

	protected boolean setWinner(KB kb, Integer winner) {
		// A pending cancel is applied first, so the new winner replaces a released holder.
		fulfillCancellation(kb);
		
		synchronized (d_reservations) {
			Double priority = d_reservations.get(winner);
			assert priority != null;
			// A winner with no request leaves the target unchanged and returns false.
			if (priority != null) {
				d_chosenOcc = winner;
				if (!d_reservations.isEmpty()) {
					// Conflicts count the losing requesters. For example, 4 requests give 3. The
					// request map is cleared, so a later resolve finds it empty.
					d_nReserveConflicts = d_reservations.size()-1;
					d_reservations.clear();
					d_reserveTime = kb.getCurrentSimTime();
				}
				else {
					d_nReserveConflicts = 0;
				}
				return true;
			}
			return false;
		}
	}
	
	private static int compareEntries(Pair<Integer, Double> a, Pair<Integer, Double> b) {
		return compareEntries(a.v1, a.v2, b.v1, b.v2);
	}
	
	/**
	 * Compare entries based on priority of location and then lowest occupant ID
	 * @param occA first occupant
	 * @param priorityA priority of the first occupant
	 * @param occB second occupant
	 * @param priorityB priority of the second occupant
	 * @return -negative if a<b, 0 if a==b, +positive if a>b
	 */
	private static int compareEntries(int occA, double priorityA, int occB, double priorityB) {
		final int rc = Double.compare(priorityA, priorityB);
		if (rc != 0) return rc;
		return Integer.compare(occA, occB);
	}

	/**
	 * Compare occA to occB based on their reservation requests made on
	 * this target.
	 * @param occA
	 * @param occB
	 */
	protected int compare(int occA, int occB) {
		Double priorityA = d_reservations.get(occA);
		Double priorityB = d_reservations.get(occB);
		assert priorityA != null && priorityB != null;
		// Ids without a request sort after ids with one. If both lack one, they are ordered by id.
		if (priorityA == null && priorityB == null) return Integer.compare(occA, occB);
		if (priorityA == null) return 1;
		if (priorityB == null) return -1;
		return compareEntries(occA, priorityA, occB, priorityB);
	}
	
	public int getReservedOcc() {
		return d_chosenOcc;
	}
	
	public int getNumReserveConflicts() {
		return d_nReserveConflicts;
	}
	
	public double getLastResolveTime() {
		return d_reserveTime;
	}
	
	@Override
	public String toString() {
		return name;
	}	
}
