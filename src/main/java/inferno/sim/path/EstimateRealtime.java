/*
 * Estimate whose door-to-goal cache is refreshed in the background: resetDoors moves every live
 * entry into an expired map and wakes the worker threads, which recompute the entries while
 * lookups keep answering from the old values. A read-write lock coordinates them; pauseWorkers
 * takes the write lock, waiting for running jobs to finish, resumeWorkers releases it, and
 * resetDoors must be called in between.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.sim.KB;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

public final class EstimateRealtime extends Estimate {

	private static final long serialVersionUID = 1L;
	
	final ReadWriteLock d_rwLock;
	final Map<Estimate.DoorToGoalKey,Estimate.DoorToGoalPair> d_expiredCacheEntries = new HashMap<Estimate.DoorToGoalKey,Estimate.DoorToGoalPair>();
	/**
	 * One-element array used both as a monitor and as a record of which thread holds the write
	 * lock, checked by the asserts.
	 */
	private Thread[] d_writeLockOwner;
	static int JOBS_DONE_SINCE_LAST_CHANGEID[] = { 0 };
	
	public EstimateRealtime(KB kb) { super(kb);
		
		d_rwLock = new ReentrantReadWriteLock();
		
		// Half the processors, at least one: 8 processors give 4 workers, 1 processor gives 1.
		int numThreads = Math.max( 1, Runtime.getRuntime().availableProcessors() / 2);
		for (int i =0; i < numThreads; ++i) {
			Thread th = new Thread(new EstimateRealtime$Worker(this), "CacheWorker-" + (i+1));
			th.setPriority(Thread.NORM_PRIORITY - 1);
			th.start();
		}
		
		d_writeLockOwner = new Thread[]{null};
	}
	
	@Override public void pauseWorkers() {
		synchronized(d_writeLockOwner) {
			assert d_writeLockOwner[0] == null || d_writeLockOwner[0] == Thread.currentThread();
			d_rwLock.writeLock().lock();
			d_writeLockOwner[0] = Thread.currentThread();
		}
	}
	
	@Override public void resumeWorkers() {
		synchronized(d_writeLockOwner) {
			assert d_writeLockOwner[0] == Thread.currentThread();
			d_rwLock.writeLock().unlock();
			d_writeLockOwner[0] = null;
		}
	}
	
	@Override public void resetDoors(KB.KbExclusive kbExc) {
		assert d_writeLockOwner[0] == Thread.currentThread();
		// The caller must hold the write lock through pauseWorkers, so workers only start on these
		// entries after resumeWorkers.
		if (!memo_doorToDoorDistance.isEmpty()) {
			d_expiredCacheEntries.putAll(memo_doorToDoorDistance);
			memo_doorToDoorDistance.clear();
			synchronized (d_expiredCacheEntries) {
				d_expiredCacheEntries.notifyAll();
			}
		}
	}
	
	/**
	 * Look in live and expired caches for this estimate
	 */
	@Override protected Estimate.DoorToGoalPair getDoorToGoalPair(ANode doorStart, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter) {
		Estimate.DoorToGoalKey key = new Estimate.DoorToGoalKey(doorStart, goal, roomOrigin, pathFilter);
		
		// Live entries win over expired ones; an expired value is served until a worker removes
		// its key, after which the superclass lookup decides.
		@SuppressWarnings({"unchecked","rawtypes"})
		Map<Estimate.DoorToGoalKey,Estimate.DoorToGoalPair> maps[] = new Map[]{
			memo_doorToDoorDistance, d_expiredCacheEntries
		};
		for (Map<Estimate.DoorToGoalKey,Estimate.DoorToGoalPair> map : maps) {
			synchronized (map) {
				if (map.containsKey(key)){ 
					return map.get(key);
				}
			}
		}
		return super.getDoorToGoalPair(doorStart, goal, roomOrigin, pathFilter);
	}
	
}
