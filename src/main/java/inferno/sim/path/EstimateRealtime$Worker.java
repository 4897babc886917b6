/*
 * Background job loop run by each cache worker thread: it sleeps on the expired-entry map until
 * entries appear, takes one key at a time under the shared read lock, blocks until the estimate
 * for that key is computed, and now and then marks the mesh dirty. Holding the read lock for the
 * whole job lets pauseWorkers wait out running jobs before any reset.
 */
package inferno.sim.path;

import java.util.concurrent.Future;

class EstimateRealtime$Worker implements Runnable 
{
	final EstimateRealtime estimate;
	
	EstimateRealtime$Worker(EstimateRealtime est) {
		this.estimate = est;
	}
	@Override public void run()
	{
		for (;;) 
		{
			// Wait until there is work
			synchronized(estimate.d_expiredCacheEntries) {
				if (estimate.d_expiredCacheEntries.isEmpty()) {
					try {
						estimate.d_expiredCacheEntries.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Taken after the wait and before a key is picked, so no job can start while another
			// thread holds the write lock.
			estimate.d_rwLock.readLock().lock();
			
			// Grab a cache entry
			Estimate.DoorToGoalKey key = null;
			boolean wasLast = false;
			synchronized(estimate.d_expiredCacheEntries) {
				// Checked again because the wait can end with nothing left, for example when
				// another worker already took the entry.
				if (!estimate.d_expiredCacheEntries.isEmpty()) {
					key = estimate.d_expiredCacheEntries.keySet().iterator().next();
					estimate.d_expiredCacheEntries.remove(key);
					wasLast = estimate.d_expiredCacheEntries.isEmpty();
				}
			}
			
			if (key != null) {
			
				// Make sure we have the estimate
				Future<?> dist = estimate.doorToGoalDistance(key.doorStart, key.goal, key.roomOrigin, key.pathFilter);
				try {
					dist.get();
				} catch (Throwable e) {
					estimate.d_rwLock.readLock().unlock();
					throw new RuntimeException(e);
				}
				
				// Mark the mesh dirty after a batch of jobs or once the queue is drained
				synchronized(EstimateRealtime.JOBS_DONE_SINCE_LAST_CHANGEID) {
					// The counter is static, so workers of every instance share it; 2500 expired
					// entries dirty the mesh at the 1000th and 2000th job and on the last one.
					++EstimateRealtime.JOBS_DONE_SINCE_LAST_CHANGEID[0];
					if (wasLast || 1000 <= EstimateRealtime.JOBS_DONE_SINCE_LAST_CHANGEID[0]) {
						estimate.getKB().markMeshDirty(false);
						EstimateRealtime.JOBS_DONE_SINCE_LAST_CHANGEID[0] = 0;
						if (wasLast)
							System.out.println("estimate updates completed");
					}
				}
			}
			
			estimate.d_rwLock.readLock().unlock();
		}
	}
}
