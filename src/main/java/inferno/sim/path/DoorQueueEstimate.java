package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.DoorQueue.QueuePosition;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.filters.EQBiquadFilter;
import thunderheadeng.util.filters.ISignalFilter;
import thunderheadeng.util.theUtil;

/**
 * Data about the agents queuing at a door. Part of the DoorQueue system
 *
 */
public class DoorQueueEstimate implements Serializable {
    private static final long serialVersionUID = 1L;

    public final ANode door;
    public final OccQueue posQueue;
    public final OccQueue negQueue;

    public DoorQueueEstimate(KB kb, ANode door) {
        this.door = door;
        posQueue = new OccQueue(kb, door, DoorDir.POSITIVE);
        negQueue = new OccQueue(kb, door, DoorDir.NEGATIVE);
    }
    
    public OccQueue getQueue(DoorDir side) {
        switch(side) {
        case POSITIVE: return posQueue;
        case NEGATIVE: return negQueue;
        }
        assert false;
        return null;
    }

    public void reset(KB kb) {
        posQueue.reset(kb);
        negQueue.reset(kb);
    }

    public void finish(KB kb) {
        posQueue.finish(kb,door);
        negQueue.finish(kb,door);
    }

    /** Filtering door flowrate: Data for dead-reckoning the door flowrate */
    public static class DoorFlowrate implements Serializable {        
        private static final long serialVersionUID = 2347127239847234234L;
        public final ANode door;
        public final DoorDir dir;

        private final double d_dt;
        private       double d_lastRecordTime;
        private       double d_lastUsage;
        
        private final double d_nominalFlowrate;

        private final QueueFlowrate d_optimisticFlowrate;
        private final QueueFlowrate d_actualFlowrate;

        public DoorFlowrate(KB kb, ANode door, DoorDir dir,
        		double flowrateF0, double flowrateQ) {
            this.door = door;
            this.dir = dir;
            d_dt = kb.getParams().door_queue_update_interval;
            // These baselines mean the first record measures only usage since this object was
            // built.
            d_lastUsage = door.doorQueue.getUsage(dir).get();
            d_lastRecordTime = kb.getCurrentSimTime();
            d_nominalFlowrate = door.doorQueue.getNominalFlowrate(kb, dir);
            // The optimistic filter starts at nominal and is floored at nominal when no one is
            // queuing. The actual filter starts at 0 and is floored at 0.
            d_optimisticFlowrate = new QueueFlowrate(flowrateF0, flowrateQ, d_dt, d_nominalFlowrate, d_nominalFlowrate);
            d_actualFlowrate = new QueueFlowrate(flowrateF0, flowrateQ, d_dt, 0, 0);
        }

        public double getNominal() { return d_nominalFlowrate; }
        public double getActual() { return d_actualFlowrate.get(); }
        public double getOptimistic() { return d_optimisticFlowrate.get(); }

        /** Record flowrate samples for every whole update interval elapsed since the last record */
        public void record(KB kb, boolean queuing) {
            double dt = (kb.getCurrentSimTime() - d_lastRecordTime);
            double n = dt / d_dt;
            // Round to prevent silly rounding problems
            if(theUtil.eq(n, Math.ceil(n), 1e-6))
                n = Math.ceil(n);
            else
                n = Math.floor(n);
            if(n > 0) {
                double usage = door.doorQueue.getUsage(dir).get() - d_lastUsage;
                // The rate is taken over the full elapsed time, but only the whole intervals are
                // consumed below.
                double rate = (usage / dt);
                
                // Do this per dt, because otherwise massive spikes of throughput
                // don't get reported, only a 2-sample average of these spikes
                for(int i = 0; i < (int)n; i++) {
                	d_optimisticFlowrate.record(rate, queuing);
                    d_actualFlowrate.record(rate, queuing);
                }

                //
                // Increment by the difference, rather than simply retaking
                // a fresh record, to avoid any floating point rounding errors accumulating
                //
                double dDt = d_dt * n;
                // Only whole intervals are consumed, so leftover time and usage count toward the
                // next record. Example: usage 3 over 0.7 s with d_dt 0.5 gives rate about 4.286.
                // Time advances 0.5 and d_lastUsage advances about 2.14.
                d_lastRecordTime += dDt;
                d_lastUsage += rate * dDt;
            }
        }
    }

    public static class OccDist implements Serializable {
        private static final long serialVersionUID = 1L;

        public final OccAgent occ;
        public final double dist;
        public final int doorQueuePos;

        public OccDist(OccAgent occ, double dist, int doorQueuePos) {
            this.occ = occ;
            this.dist = dist;
            this.doorQueuePos = doorQueuePos;
        }
    }

    static class OccDistComparator implements Comparator<OccDist> {
    	public static final OccDistComparator INSTANCE = new OccDistComparator();

    	private OccDistComparator() {
    	}

    	@Override
    	public int compare(OccDist a, OccDist b) {
    		// Explicit DoorQueue members always have priority, since they know who
    		// client code really wants queued in the given order.
    		// Greater numbers are further back.
    		if(a.doorQueuePos != -1 && b.doorQueuePos != -1) {
    			// Two explicit entries with the same position should not occur. With assertions
    			// off, they fall through to the distance comparison.
    			if(a.doorQueuePos != b.doorQueuePos)
    				return Integer.compare(a.doorQueuePos, b.doorQueuePos);
    			else
    				assert false;
    		} else {
    			// Any explicit queue member sorts ahead of every inferred one.
    			if(a.doorQueuePos != -1) return -1;
    			if(b.doorQueuePos != -1) return  1;
    		}

    		// Round to help with rounding errors that mangle sort order
    		// We do this _precisely_ right here, rather than in an assent pass,
    		// because it's integral to the sort, and must reach the same value
    		// as what's used for sorting
    		double aCeilDist = Math.round(a.dist*100000)/100000.0;
    		double bCeilDist = Math.round(b.dist*100000)/100000.0;
    		int x = theUtil.compare(aCeilDist, bCeilDist, 1e-6);
    		if(x == 0) {
    			// if distances are the same, then base order on kb identities, so end result
    			// is the same every time
    			x = Integer.compare(a.occ.getOcc().id, b.occ.getOcc().id);
    		}
    		return x;
    	}
    }

    /** Agents queuing at a door */
    public static class OccQueue implements Serializable {
        private static final long serialVersionUID = 2347127239847234234L;

        public final ANode door;
        public final DoorDir dir;

        private DoorFlowrate d_flowrate;
        private int d_queueBegin;
        private List<OccDist> d_occs;
        private Map<OccAgent,Integer> d_positions;
        private boolean doorOpen;

        public OccQueue(KB kb, ANode door, DoorDir dir) {
            this.door = door;
            this.dir = dir;
            this.doorOpen = !door.isPhysicallyClosed();
            d_flowrate = createFlowrate(kb, door, dir);
            reset(kb);
        }

        private DoorFlowrate createFlowrate(KB kb, ANode door, DoorDir dir) {
            double f0 = kb.getParams().door_flowrate_f0;
            double Q  = kb.getParams().door_flowrate_Q;
            return new DoorFlowrate(kb, door, dir, f0, Q);
        }
        
        /** Create a new filtered flowrate for this door. */
        public DoorFlowrate newFilteredFlowrate(KB kb, double flowrateF0, double flowrateQ) {
            return new DoorFlowrate(kb, door, dir, flowrateF0, flowrateQ);
        }

        public DoorFlowrate getFlowrate() { return d_flowrate; }

        public int getQueueBegin() { return d_queueBegin; }
        public OccDist get(int i) { return d_occs.get(i); }
        public int size() { return d_occs.size(); }

        public int getQueuePosition(OccAgent occ, double dist) {
            QueuePosition exp = door.doorQueue.getPosition(occ);
            // If we got an explicit queuing position from DoorQueue component,
            // then we base queue position off that, rather than inferred ordering 
            if(exp != null && exp.dir == dir) {
                return exp.pos;
            } else {
                // A key with -1 never matches an explicit entry. A miss returns -(insertion point)
                // - 1.
                int pos = find(new OccDist(occ, dist, -1));
                if(pos < 0) {
                    // The occ doesn't exist in queue yet, but its position should be
                    // re-guestimated if it was previously in the queue
                    int idx = indexOf(occ);
                    if(idx >= 0) {
                        // d_occs has not been re-built yet, so idx is not in pos yet.
                        // So translate directly from the unadjusted position which _will_ eventually
                        // be -pos - 1
                        if(idx < (-pos-1))
                            ++pos;
                    }
                    // else occs was not previously in the queue, use default position based on distance
                }
                return pos;
            }
        }

        private int indexOf(OccAgent occ) {
            Integer idx = d_positions.get(occ);
            return idx == null ? -1 : idx;
        }

        private int find(OccDist key) {
            return Collections.binarySearch(d_occs, key, OccDistComparator.INSTANCE);
        }

        /** Reset what the door queue believes for the next simulation frame */
        public void reset(KB kb) {
            // A fresh empty ArrayList is kept as it is. The immutable emptyList set by finish()
            // must be replaced before add().
            if(d_occs == null || !d_occs.isEmpty() || d_occs == Collections.<OccDist>emptyList()) {
                d_queueBegin = -1;
                d_occs = new ArrayList<>();
                d_positions = Collections.<OccAgent,Integer>emptyMap();
            }
            // doorOpen holds the state seen last time. The flowrate is rebuilt only on a
            // closed-to-open change.
            if(door.isPhysicallyClosed() == doorOpen) {
                doorOpen = !door.isPhysicallyClosed();
                if(doorOpen) {
                    // Door is being opened!  Reset everything to default...
                    d_flowrate = createFlowrate(kb, door, dir);
                }
            }
        }

        protected void add(OccAgent occ, double dist) {
            QueuePosition exp = door.doorQueue.getPosition(occ);
            int doorQueuePos = -1;
            if(exp != null && exp.dir == dir) {
                // In DoorQueue, so define its distance as 0.0, so it's placed at the
                // front of the queue
                doorQueuePos = exp.pos;
                // Distance 0 keeps occsCloserThan() true for an explicit queue member.
                dist = 0;
            }
            d_occs.add(new OccDist(occ, dist, doorQueuePos));
        }

        protected void finish(KB kb, ANode door) {
            Collections.sort(d_occs, OccDistComparator.INSTANCE);

            // The map is keyed by agent identity and gives each agent's sorted index, which
            // indexOf() uses.
            d_positions = !d_occs.isEmpty() ? new IdentityHashMap<OccAgent,Integer>(d_occs.size()) : Collections.<OccAgent,Integer>emptyMap();
            int i = 0;
            for(OccDist d : d_occs)
                d_positions.put(d.occ, i++);

            if(d_occs.isEmpty())
                d_occs = Collections.emptyList();

            // Scans forward from the front. -1 means no one in the queue is queuing.
            int queueBegin = findFirstNonMoving(kb, d_occs, 0, d_occs.size(), 1, door);
            if(queueBegin == d_occs.size())
                queueBegin = -1;
            d_queueBegin = queueBegin;

            // Record the flowrate
            d_flowrate.record(kb, d_queueBegin != -1);
        }

        private static int findFirstNonMoving(KB kb, List<OccDist> l, int begin, int end,
                int dir, ANode door) {
            for(int i = begin; i != end; i += dir)
                if(isQueuing(kb, l.get(i).occ, door))
                    return i;
            return end;
        }

        /** Check if occupant(s) are within the given dist of being up against the door */
        public boolean occsCloserThan(double v) {
            if(d_occs.isEmpty())
                return false;
            // Occs are already sorted, so we _only_ need to check the dist against the first
            return d_occs.get(0).dist <= v;
        }

        public static boolean isQueuing(KB kb, OccAgent occ, ANode door) {
            // The defaults mean: average speed over the last 2 s is at most 10% of maxVel.
            return isQueuing(kb, occ, 0, 0.1, 2.0, door);
        }

        /**
         * Mark time window in Seconds. The time window is what the current speed of the agent is checked against
         * So current speed must be less than speedFraction * occ.maxVel to be classified as non-moving
         * And the agent must have been classified as non-moving continuously for the entire time window up to the current time.
         */

        public static boolean isQueuing(KB kb, OccAgent occ, double thresholdMaxVel, double speedFraction, double window, ANode door) {
            // With collision handling on, an agent that avoids no one and faces a door
            // that isn't closed to it is not treated as queuing.
            if(kb.getParams().handle_collisions) if(occ.getAvoidOcc() == null) if (door != null) {
                if(door.isClosed(kb, occ) == false) return false;}

            double t_speedupTime = OccAgent.calcSpeedupTime(-occ.getOcc().maxVel, occ.getOcc().maxVel, occ.getMaxStartAccel(kb));
            // An agent is never queuing until the current time, minus thresholdMaxVel, covers the
            // speedup time plus the window.
            if((kb.getCurrentSimTime() - thresholdMaxVel) < (t_speedupTime + window)){
                return false;}

            return theUtil.le(occ.getAverageSpeedAlongPath(kb, window), speedFraction * occ.getOcc().maxVel, 1e-6);
        }
    }

    /** Filtering door flowrate: Data for dead-reckoning the door flowrate */
    public static class QueueFlowrate implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        private final ISignalFilter d_filter;
        private final double d_defFlowrate;
        private       double d_flowrate;
        
        public QueueFlowrate(
            double f0, double Q, double dt, double defFlowrate, double initFlowrate)
        {
            // The low-pass filter's sample rate is 1/dt, which matches record() being called once
            // per whole interval.
            d_filter = EQBiquadFilter.lfp(f0, 1/dt, Q, initFlowrate);
            d_defFlowrate = defFlowrate;
            d_flowrate = initFlowrate;
        }
        
        // Record a measurement based on if the agent(s) are actually queuing or not
        // If we're sure they're not queuing, then use a measurement based off their
        // ability to move, rather than have the queue lie to them saying "well, someone is
        // queuing, so you're affected, even though you clearly are not".
        public double record(double flowrate, boolean isQueuing) {
            if(!isQueuing)
            	flowrate = Math.max(flowrate, d_defFlowrate);
            d_flowrate = d_filter.filter(flowrate);
            return d_flowrate;
        }
        
        // Get the last recorded flowrate
        public double get() { return d_flowrate; }
    }
}
