package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.ToDoubleFunction;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * A queue at a door in a topology. Agents cannot traverse a door unaided; they must explicitly enqueue
 * onto an instance of this class.
 * 
 */
public class DoorQueue implements Serializable
{
	static final long serialVersionUID=1L;
	
	private double d_effWidth;
	private IDoorFlowrate d_flowrate;
	private ANode d_node;
	private ANode d_r1, d_r2;
	/**
	 * Both sets are ordered by arrival time, then priority, then agent id. d_queue1 holds POSITIVE
	 * travel toward r1, and d_queue2 holds NEGATIVE travel toward r2.
	 */
	private final NavigableSet<EnqueuedOcc> d_queue1, d_queue2; // contains EnqueuedOcc
	/**
	 * Keyed by agent identity. Each queued agent maps to its current entry, which is needed to
	 * remove it from its TreeSet.
	 */
	private final Map<OccAgent,EnqueuedOcc> d_allEnqueued;
	private final UsageHistory d_r1Usage, d_r2Usage;
	private double d_tPrevRelease;
	private DoorDir d_prevDir; // Direction of previous release
	private final IDistributedVal<UnitDouble> d_waitTime;
	/**
	 * These three maps start as immutable empty maps. exit() swaps in mutable maps before the
	 * first write, and they revert to empty once drained, so writes must follow that isEmpty swap.
	 */
	private Map<Pair<Double,ANode>,Set<OccAgent>> d_waitingAgents=Collections.emptyMap();
	private Map<OccAgent,Pair<Double,ANode>> d_revWaitingAgents=Collections.emptyMap();
	private Map<OccAgent,List<OccAgent>> d_waitingAgentFormations=Collections.emptyMap();
	private HashMap<OccAgent, DoorDir> d_waitingForRemoval;//agents waiting to be removed
	

	/**
	 * 
	 * @param param
	 * @param node Node that represents this door.
	 * @param r1 One of the adj nodes. May be null if this is an exit door.
	 * @param r2 Other adj node. May be null if this is an exit door.
	 * @param flowrate Max flow rate. (May be null to indicate "use KB default.")
	 * @param effWidth Effective width of the door.
	 * @param waitTime Built-in wait time distribution, or null if none.
	 */
	public DoorQueue(Param param,ANode node,ANode r1,ANode r2,IDoorFlowrate flowrate,double effWidth,IDistributedVal<UnitDouble> waitTime)
	{
		assert flowrate==null || flowrate instanceof IDoorFlowrate$Fixed;
		
		d_flowrate=flowrate;
		d_node=node;
		d_r1=r1;
		d_r2=r2;
		d_effWidth=effWidth;
		d_waitTime=waitTime;
		// Negative infinity makes the first release time -inf + dtFlow, which never exceeds tSync,
		// so the first agent is released without spacing.
		d_tPrevRelease=Double.NEGATIVE_INFINITY;
		d_prevDir=null;

		d_queue1=new TreeSet<EnqueuedOcc>(EnqueuedOccComparer.INSTANCE);
		d_queue2=new TreeSet<EnqueuedOcc>(EnqueuedOccComparer.INSTANCE);
		d_allEnqueued=new IdentityHashMap<OccAgent,EnqueuedOcc>();
		d_r1Usage=new UsageHistory();
		d_r2Usage=new UsageHistory();
		d_waitingForRemoval = new HashMap<>();
	}

	/** Return queue position for this agent */
	public QueuePosition getPosition(OccAgent occ)
	{
		EnqueuedOcc eo=d_allEnqueued.get(occ);
		if (eo==null)
			return null;
		
		// Position is the number of agents ahead in the same direction
		int pos=getQueue(eo.dir).headSet(eo).size();
		return new QueuePosition(eo.dir,pos,eo.t);
	}
	
	/** Return effective door width. */
	public double getEffWidth()
	{
		return d_effWidth;
	}
	
	/** Return door flowrate object. */
	public IDoorFlowrate getFlowrate()
	{
		return d_flowrate;
	}
	
	private static final IDoorFlowrate s_largeFlowrate=new IDoorFlowrate$Fixed(Double.MAX_VALUE);
	
	/** Return flowrate, using default if we are not specifying a flowrate for this door, and dropping to an appropriately large number if occupancy
	 *  limits are in place.
	 */
	public IDoorFlowrate getFinalFlowrate(KB kb)
	{
		IDoorFlowrate flowrate=d_flowrate!=null ? d_flowrate : kb.getDefaultFlowrate();
		// An unlimited flowrate beside an occupancy-limited node is replaced by a Fixed flowrate
		// of Double.MAX_VALUE. Its release spacing is then near zero.
		if (!flowrate.isFinite(kb) && ((d_r1!=null && d_r1.hasOccLimit()) || (d_r2!=null && d_r2.hasOccLimit())))
			flowrate=s_largeFlowrate;
		return flowrate;
	}
	
	/** Return the max flowrate of the final flowrate model in direction <code>dir</code>. */
	public double getMaxFlowrate(KB kb,DoorDir dir)
	{
		return getFinalFlowrate(kb).getMaxFlowrate(kb,this,dir);
	}
	
	/** Return the nominal flow rate through this door: the max flowrate, capped by effective width times 1.32.
	 */
	public double getNominalFlowrate(KB kb,DoorDir dir)
	{
		double maxFlow=getMaxFlowrate(kb,dir);
		// CAUTION: If flowrate becomes something complex, change here (e.g. explicitly specifying nominal v).
		return Math.min(d_effWidth*1.32,maxFlow);
	}
	
	/** Return whether the door is queueable; i.e. if it has a built-in wait time or a finite flowrate.
	 */
	public boolean isQueueable(KB kb,DoorDir dir)
	{
		if (d_waitTime!=null)
			return true;
		
		if (getFinalFlowrate(kb).isFinite(kb))
			return true;
		
		return false;
	}
	
	/** Return adjacent node #1. */
	public ANode getR1()
	{
		return d_r1;
	}

	/** Return adjacent node #2. */
	public ANode getR2()
	{
		return d_r2;
	}
	
	/** Return the node that's not <code>node</code>. */
	public ANode getAdjNode(ANode node)
	{
		ANode r1=getR1();
		if (r1==node)
			return getR2();
		else
			return r1;
	}
	
	/**
	 * Return the delta-T in seconds between successive releases of agents from this queue, considering the flow rate model
	 * and the formation size of agent. If maxFlow is zero, returns 0.
	 */
	private double getReleaseDT(KB kb,DoorDir dir,OccAgent agent)
	{
		double formationSize=agent.getFormationSize();
		double flow=getFinalFlowrate(kb).getMaxFlowrate(kb,this,dir);
		
		// For example, a formation of 3 at flow 1.5 gives 2 s between releases. A zero flow gives
		// 0, meaning no spacing rather than a blocked door.
		return flow==0 ? 0 : formationSize*1/*s*/ / flow; // dt between agent passages
	}
	
	/** Return whether this is a walkout door. */
	public boolean isExitDoor()
	{
		return d_r1==null || d_r2==null;
	}
	
	/** Return exit dir */
	public DoorDir getExitDir()
	{
		assert isExitDoor();
		assert getR1()==null || getR2()==null;
		
		// Control flows from non-null to null:
		return getR1()==null ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
	}
	
	/** Return whether this is an interior door. */
	public boolean isInternal()
	{
		// This is also true when both sides are null.
		return d_r1==d_r2; // could be both null
	}
	
	/** Return whether this is an elevator door, i.e. exactly one adjacent node is on an elevator level.
	 */
	public boolean isElevatorDoor()
	{
		// XOR, so it is true when exactly one side is on an elevator level.
		return (getR1()!=null && getR1().getElevatorLevel()!=null) != (getR2()!=null && getR2().getElevatorLevel()!=null);
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf=new StringBuffer("Door Queue[");
		buf.append("name="+d_node.name);
		buf.append(", size="+size());
		buf.append("]");
		return buf.toString();
	}

	/**
	 * Return node that represents this door.
	 */
	public ANode getNode()
	{
		return d_node;
	}

	/**
	 * Return total number of agents queued here.
	 */
	public int size()
	{
		return d_queue1.size()+d_queue2.size();
	}
	
	/**
	 * Return moving-into-it adj node. May be null for exit doors.
	 */
	public ANode dest(DoorDir dir)
	{
		switch (dir)
		{
		case POSITIVE:
			return d_r1;
		case NEGATIVE:
			return d_r2;
		default:
			assert false;
			return null;
		}
	}
	
	/**
	 * Return moving-out-of-it adj node. May be null for exit doors.
	 */
	public ANode src(DoorDir dir)
	{
		switch (dir)
		{
		case POSITIVE:
			return d_r2;
		case NEGATIVE:
			return d_r1;
		default:
			assert false;
			return null;
		}
	}
	
	/** Return direction from src to dest. */
	public DoorDir getDir(ANode n)
	{
		// Any node other than r1, including null, gives NEGATIVE. If r1==r2 the result is always
		// POSITIVE.
		return n==d_r1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
	}
	
	/**
	 * Return moving-into-it adj node. May be null for exit doors.
	 */
	public ANode getDestination(DoorDir dir)
	{
		switch (dir)
		{
		case POSITIVE:
			return d_r1;
		case NEGATIVE:
			return d_r2;
		default:
			assert false;
			return null;
		}
	}
	
	/**
	 * Return moving-out-of-it adj node. May be null for exit doors.
	 */
	public ANode getSource(DoorDir dir)
	{
		switch (dir)
		{
		case POSITIVE:
			return d_r2;
		case NEGATIVE:
			return d_r1;
		default:
			assert false;
			return null;
		}
	}
	
	/**
	 * Return queue for direction <code>dir</code>.
	 */
	private NavigableSet<EnqueuedOcc> getQueue(DoorDir dir)
	{
		switch (dir)
		{
		case POSITIVE:
			return d_queue1;
		case NEGATIVE:
			return d_queue2;
		default:
			assert false;
			return null;
		}
	}
	
	/**
	 * Return number of agents enqueued in <code>dir</code>.
	 */
	public int getNumQueued(DoorDir dir)
	{
		return getQueue(dir).size();
	}
	
	/**
	 * Return whether <code>agent</code> is queued here in direction <code>dir</code>.
	 */
	public boolean isQueued(OccAgent agent,DoorDir dir)
	{
		EnqueuedOcc eo=d_allEnqueued.get(agent);
		return eo!=null && eo.dir==dir;
	}
	
	/**
	 * Return the direction of the queue the agent is in if any, else null.
	 */
	public DoorDir getQueueDir(OccAgent agent)
	{
		EnqueuedOcc eo=d_allEnqueued.get(agent);
		return eo!=null ? eo.dir : null;
	}
	
	/**
	 * Return usage count in <code>dir</code>.
	 */
	public UsageHistory getUsage(DoorDir dir)
	{
		switch (dir)
		{
		case POSITIVE:
			return d_r1Usage;
		case NEGATIVE:
			return d_r2Usage;
		default:
			assert false;
			return null;
		}
	}
	/**
	 * Agent invokes this, intending to pass through this door to the destination, at time <code>t</code>.
	 * @param t The time of passage.
	 * @param agent The agent who desires passage.
	 * @param dir The direction of the motion.
	 * @param countUsage If true, account this in the usage metric.
	 */
	public void passThrough(KB kb,double t,OccAgent agent,DoorDir dir,boolean countUsage)
	{
		d_node.passThrough(kb,agent,this,t);
		
		agent.moveToNode(kb,this,dest(dir),t);
		
		if (countUsage)
			getUsage(dir).increment();
	}

	/** Queue <code>agent</code> up at this door.
	 * @param dir The direction through the door that the agent prefers when we eventually exit.
	 */
	public synchronized Object enter(KB kb,OccAgent agent,double t,DoorDir dir)
	{
		// Allow all agents in the formation, if any, to know that they are waiting for the door
		IFormationLeaderAgent leader = agent.getOcc().formationLeader;
		// Members are marked waiting even if the add below is rejected as a duplicate.
		if (leader!=null)
			leader.getFormation().forEach((mem)->{mem.getOcc().waiting = true;});
		EnqueuedOcc eo=new EnqueuedOcc(agent,t,dir);
		// The comparator returns 0 for the same agent with the same time and priority. Such a
		// repeat entry is not added and the map is left unchanged.
		if (getQueue(dir).add(eo))
		{
			d_allEnqueued.put(agent,eo);
		}
		agent.enterQueue(this,dir,kb.getCurrentSimTime());
		return agent;
		
		
	}
	//enter the door node again and queue up
	public synchronized void reEnter(KB kb,OccAgent agent,double t,DoorDir dir)
	{
		getNode().enter(kb, agent, this, t);
		enter(kb,agent,t,dir);
	}
	
	/** Send agents in <code>queue</code> back the way they came: all of them if <code>removeAll</code> or <code>force</code>,
	 * else only those the door is closed to.
	 */
	private void exitToPrev(KB kb,double t,NavigableSet<EnqueuedOcc> queue,boolean force,boolean removeAll)
	{	
		if (queue.isEmpty())
			return;
		// Iterate over a copy, because exit() removes entries from this set.
		for (EnqueuedOcc oAgent : new ArrayList<EnqueuedOcc>(queue))
		{	
			// An agent is kept unless removeAll or force is set, or the door is closed to that
			// agent.
			if ((!removeAll)&&(!force&&!d_node.isClosed(kb,oAgent.occ)))
				continue;
			
			// Exiting in the opposite direction sends the agent to its source side. Because dir
			// differs from doorDir, usage and d_prevDir stay untouched.
			exit(kb,oAgent,oAgent.dir.opposite(),t);
		}
	}
	
	/** Return <code>true</code> if <code>first</code> should be released before <code>second</code>, else false.
	 * If there was a previous release, the direction alternates; otherwise queue order decides.
	 * @param first Head of one queue; null if that queue is empty.
	 * @param second Head of the other queue; null if that queue is empty.
	 */
	private boolean isNext(EnqueuedOcc first, EnqueuedOcc second)
	{
		assert first!=null || second!=null;
		
		if (first==null)
			return false;
		if (second==null)
			return true;

		// After any release, the head from the other direction wins regardless of arrival time, so
		// directions alternate.
		if (d_prevDir!=null)
			return first.dir!=d_prevDir;
		
		return EnqueuedOccComparer.INSTANCE.compare(first,second)<0;
	} 

	/**
	 * Mark the agent for removal from the door queue on the next update.
	 */
	public synchronized void removeFromQueue(OccAgent agent)
	{
		//Add agent and the direction marker to the queue
		if (!d_waitingForRemoval.containsKey(agent))
		{
			// The direction is taken from the v2 of the agent's doorQueue pair. Only the first
			// request per agent is kept.
			d_waitingForRemoval.put(agent,agent.getOcc().doorQueue.v2);
		}
	}
	
	/**
	 * Trigger exits according to wait time, door flow, and orderedness, for agents that could be released up to
	 * the current time plus forDuration. Return false only if agents were released and some remain queued.
	 */
	public boolean updateQueue(KB kb,
			double forDuration
			)
	{
		// Wait-time releases are processed even when both queues are empty.
		releaseWaitingAgents(kb);
		
		if (d_queue1.isEmpty() && d_queue2.isEmpty())
			return true;
		double tSync=kb.getCurrentSimTime() + forDuration;
		
		//Send back the queues in the directions filed by agents waiting for removal
		for (DoorDir dir : d_waitingForRemoval.values())
		{
			// The whole queue in that direction is sent back, not only the marked agent.
			exitToPrev(kb,tSync,getQueue(dir),false,true);
		}
		
		//Clean the waiting for removal queue
		d_waitingForRemoval.clear();
		
		// Send back agents the door is closed to, or everyone if it is physically closed.
		exitToPrev(kb,tSync,d_queue1,d_node.isPhysicallyClosed(),false);
		exitToPrev(kb,tSync,d_queue2,d_node.isPhysicallyClosed(),false);

		if (!d_node.isPhysicallyClosed() && !(d_queue1.isEmpty() && d_queue2.isEmpty())) // If door not completely closed, handle as usual.
		{
			EnqueuedOcc front1=!d_queue1.isEmpty() ? d_queue1.first() : null;
			EnqueuedOcc front2=!d_queue2.isEmpty() ? d_queue2.first() : null;
			EnqueuedOcc head;
			EnqueuedOcc headNext;

			if (isNext(front1,front2))
			{
				head=front1;
				headNext=front2;
			}
			else
			{
				head=front2;
				headNext=front1;
			}
			assert head!=null;
			
			// With both directions waiting, spacing uses the slower of the two release intervals.
			double dtFlow=headNext!=null ? Math.max(getReleaseDT(kb,head.dir,head.occ),getReleaseDT(kb,headNext.dir,headNext.occ)) : getReleaseDT(kb,head.dir,head.occ);
			
			//ignore the wait time if the next waiting agent is a part of an free-passing formation or partially in the node
			if (head.occ.getOcc().formationLeader!=null && (head.occ.getOcc().formationLeader.isFreePassDoor(this)||head.occ.getOcc().formationLeader.isPartiallyInNodeFormation(dest(head.dir))))
			{
				dtFlow = 0;
			}
			
			// The release time counts from the previous release, not from the current time.
			double t=d_tPrevRelease + dtFlow;
			if (t > tSync)
			{
				// Nothing can be released within the window yet, so the queue is reported as
				// settled for this update.
				return true;
			}
			
			ANode dest = dest(head.dir);
			ANode src = src(head.dir);
			
			//check if the destination has room for this agent
			if (dest!=null && dest!=src && !dest.hasRoomFor(head.occ,kb))
			{
				//no room on the other side, so see if the heads of both queues can swap
				if (headNext!=null)
				{
					// Both heads pass at prev + 2*dtFlow, e.g. 10 + 2*2 = 14. Arguments evaluate
					// left to right, so head exits first and d_prevDir ends as headNext.dir.
					double t2=d_tPrevRelease + 2.0*dtFlow;
					if (t2 < tSync)
					{//first exit the head and then the next one, and assign the release time to be the last using max
						d_tPrevRelease = Math.max(exit(kb,head,head.dir,t2),exit(kb,headNext,headNext.dir, t2));
					}
					else
						return true;
				}
				else
				{
					//nobody comes the other way, so send the whole queue back
					exitToPrev(kb,tSync,getQueue(head.dir),false,true);
					return true;
				}
				
			}//finally exit
			else
			{
				d_tPrevRelease = exit(kb,head,head.dir,t);
			}
			// At most one release, or one swapped pair, happens per call, so callers repeat while
			// this returns false.
			return d_queue1.isEmpty() && d_queue2.isEmpty();
		}
		else
		{
			// The door is physically closed or everyone was sent back, so alternation restarts
			// from queue order.
			d_prevDir=null;//reset the prev dir
			return true;
		}
	}
	
	/**
	 * Releases every group whose scheduled time is at or before now (within 1e-6) in insertion
	 * order, then drops their reverse entries.
	 */
	private void releaseWaitingAgents(KB kb)
	{
		if (d_waitingAgents.isEmpty())
			return;
		List<Pair<Double,ANode>> released=null;
		for (Map.Entry<Pair<Double,ANode>,Set<OccAgent>> e : d_waitingAgents.entrySet())
			if (theUtil.le(e.getKey().v1,kb.getCurrentSimTime(),1e-6))
			{
				for (OccAgent occAgent : e.getValue())
				{
					occAgent.getOcc().waiting = false;
					// Released at the current sim time, not at the scheduled time.
					occAgent.exitQueue(kb,this,e.getKey().v2,kb.getCurrentSimTime());
					//check if this agents is the leader of a formation that needs to notified about the wait
					if (!d_waitingAgentFormations.isEmpty())
					{
						List<OccAgent> formation = d_waitingAgentFormations.remove(occAgent);
						if (formation!=null)
						{
							if (d_waitingAgentFormations.isEmpty())
								d_waitingAgentFormations = Collections.emptyMap();
							formation.forEach((mem)->{
								mem.getOcc().waiting = false;});
						}
					}
				}
				if (released==null)
					released=new ArrayList<Pair<Double,ANode>>();
				released.add(e.getKey());
			}
		if (released!=null)
		{
			released.forEach((key)->{
				Set<OccAgent> rem=d_waitingAgents.remove(key);
				assert rem!=null;
				d_revWaitingAgents.keySet().removeAll(rem);
			});
			if (d_waitingAgents.isEmpty())
			{
				d_waitingAgents=Collections.emptyMap();
				d_revWaitingAgents=Collections.emptyMap();
			}
		}
	}

	/**
	 * Return the built-in wait time distribution for this queue, or null if none.
	 */
	public IDistributedVal getWaitTime()
	{
		return d_waitTime;
	}
	/**
	 * If the agent, or a member of its waiting formation, is already waiting here toward the destination in <code>dir</code>,
	 * return the value derived from its release time. Otherwise return a wait time sample based on the agent's seed, or 0 if
	 * there is no built-in wait time.
	 */
	public double getWaitTime(KB kb,DoorDir dir,OccAgent occAgent)
	{
		ToDoubleFunction<OccAgent> speedup=(candidate)->
		{
			Pair<Double, ANode> waitVal=d_revWaitingAgents.get(candidate);
			// NaN means this candidate is not waiting here toward this destination.
			if (waitVal==null || waitVal.v2!=dest(dir))
				return Double.NaN;
			// Clamped at 0. For example, a release at 30 seen at 25 gives 5, and seen at 32 gives
			// 0.
			return Math.max(0,waitVal.v1-kb.getCurrentSimTime());
		};
		
		double wSelf=speedup.applyAsDouble(occAgent);
		if (!Double.isNaN(wSelf))
			return wSelf;
		for (Map.Entry<OccAgent,List<OccAgent>> e : d_waitingAgentFormations.entrySet())
		{
			if (!e.getValue().contains(occAgent))
				continue;
			double wMember=speedup.applyAsDouble(e.getKey());
			if (!Double.isNaN(wMember))
				return wMember;
		}
		
		if (d_waitTime==null)
			return 0;
		
		return getFutureWaitTime(occAgent);
	}
	
	/** Sample a wait time in seconds for the agent, seeded by the agent's random seed.
	 */
	private double getFutureWaitTime(OccAgent occAgent)
	{
		// The same seed gives the same sample on every call, so getWaitTime and exit agree for a
		// given agent.
		Random rng=new Random(occAgent.getOcc().rseed);
		return d_waitTime.getValue(rng).get(SI.SECOND);
	}

	/**
	 * Dequeues head and any enqueued members of its formation, then notifies nodes. The agent is
	 * then either scheduled for a built-in wait or released now. Returns the release time, which
	 * is never before head's arrival.
	 */
	private double exit(KB kb,EnqueuedOcc head,DoorDir doorDir,double t)
	{
		//Find the queue the agent is currently part of and remove the agent
		NavigableSet<EnqueuedOcc> queue=getQueue(head.dir);
	
		//Also remove all the members of the formation that are in this door
		DoorDir dir = head.dir;
		//This is the agent that was enqueued
		OccAgent leader = head.occ;
		IFormationLeaderAgent leadFormation= leader.getOcc().formationLeader;
		List<OccAgent> agents = Collections.singletonList(leader);
		if (leadFormation!=null)
			agents = leadFormation.getFormation();
		for (OccAgent agent : agents)
		{
			EnqueuedOcc eo=d_allEnqueued.remove(agent); // All agents in the formation are released/dequeued
			// Formation members not queued here are skipped.
			if (eo==null) continue;
			queue.remove(eo);
		}
		
		ANode src = src(dir);
		// dest follows doorDir and src follows head.dir. When sending back, dest equals src, and
		// curNode decides which notifications fire.
		ANode dest = dest(doorDir);
		
		if (dest != null)
		{
			assert src !=null;
		
			//notify departure and arrival
			agents.forEach((mem)->{
				if (mem.getOcc().curNode != src)
					src.willExit(mem);
				if (mem.getOcc().curNode != dest)
					dest.willEnter(mem);});
		}
		if (dir==doorDir)
		{
			//Increment the usage count only if moving through the door
			agents.forEach((mem)-> getUsage(dir).increment());
			d_prevDir=dir;
		}
		
		t=Math.max(head.t,t);
		
		// With a built-in wait, the agent is held until now + sample, keyed by release time and
		// dest. Only the head is stored, and the formation is tracked in d_waitingAgentFormations.
		if (d_waitTime!=null && head.occ.getOcc().curNode != dest)
		{
			if (d_waitingAgents.isEmpty())
			{// Map of release time and dest to agents, processed in order
				d_waitingAgents = new LinkedHashMap<>();
				d_revWaitingAgents = new IdentityHashMap<>();
			}
			double future=getFutureWaitTime(head.occ);
			// Store the agent, with time to release it
			{
				Pair<Double,ANode> pair=new Pair<>(kb.getCurrentSimTime()+future,dest);
				
				d_waitingAgents.computeIfAbsent(pair,(tmp)->new LinkedHashSet<>()
					).add(head.occ);
				d_revWaitingAgents.put(head.occ,pair);
				if (agents.size()>1)
				{
					if (d_waitingAgentFormations.isEmpty())
						d_waitingAgentFormations=new LinkedHashMap<>();
					d_waitingAgentFormations.put(head.occ,agents);
				}
			}
		}
		else
		{//Notify agents that they are no longer waiting for the door
			agents.forEach((mem)->{
				mem.getOcc().waiting = false;});
			// Only the head gets exitQueue; other members just have waiting cleared.
			head.occ.exitQueue(kb,this,dest,t); // Notify, set position
		}
		
		return t;
	}

	/**
	 * True for agents that are queued, waiting out a built-in wait, or members of a waiting
	 * formation.
	 */
	public boolean contains(OccAgent agent)
	{
		
		if (this.d_allEnqueued.containsKey(agent))
			return true;
		//Check if an agent is contained in the waiting agents
		else if (this.d_revWaitingAgents.containsKey(agent))
				return true;
		for (List<OccAgent> formation : d_waitingAgentFormations.values())
		{
			if (formation.contains(agent))
				return true;
		}
		return false;
	}

	/**
	 * An agent waiting in a door queue.
	 */
	static class EnqueuedOcc implements Serializable
	{
		static final long serialVersionUID=1L;
		
		/// Agent.
		public final OccAgent occ;
		/// Time we arrived at the queue.
		public final double t;
		/// Desired direction of traversal.
		public final DoorDir dir;
		/// Occ prio, used for tiebreaking in queues
		public final double priority;
		
		public EnqueuedOcc(OccAgent occ,double t,DoorDir dir)
		{
			this.occ=occ;
			this.t=t;
			this.dir=dir;
			this.priority=occ.getOcc().priority;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			// Equal only for the same agent with identical time, direction and priority.
			return obj==this || (obj instanceof EnqueuedOcc && ((EnqueuedOcc)obj).occ==occ && ((EnqueuedOcc)obj).t==t && ((EnqueuedOcc)obj).dir==dir && ((EnqueuedOcc)obj).priority==priority);
		}
	}

	/**
	 * Sort by time first, then agent priority, then ID.
	 */
	static class EnqueuedOccComparer implements Serializable,Comparator<EnqueuedOcc>
	{
		static final long serialVersionUID=1L;
		
		public static final EnqueuedOccComparer INSTANCE=new EnqueuedOccComparer();
		
		private EnqueuedOccComparer()
		{
		}
		
		@Override
		public int compare(EnqueuedOcc o1,EnqueuedOcc o2)
		{
			if (o1==o2)
				return 0;
			
			// Two distinct entries for one agent are not expected to be compared.
			assert o1.occ!=o2.occ;
			
			if (o1.t!=o2.t)
				return Double.compare(o1.t,o2.t);
			
			int c=OccPriority.compareStrict(o1.priority,o2.priority);
			if (c!=0)
				return c;
			
			// Ties are broken by id so distinct agents never compare equal and the TreeSet keeps
			// both.
			return o1.occ.getOcc().id-o2.occ.getOcc().id;
		}
	}

	/**
	 * Describes the position of a queued agent.
	 */
	public static final class QueuePosition
	{
		/// Direction up/down queue.
		public final DoorDir dir;
		/// Integer position in queue.
		public final int pos;
		/// Time at which the agent started waiting in the queue
		public final double t;
		
		public QueuePosition(DoorDir dir,int pos,double t)
		{
			this.dir=dir;
			this.pos=pos;
			this.t=t;
		}
	}

	/** Thread-safe counter of door usage. */
	public static class UsageHistory implements Serializable {
		static final long serialVersionUID=1L;
		
		private int count=0;
	    /**
	     * Synchronized so that concurrent increments are not lost.
	     */
	    public synchronized void increment() { 
	    	count++; 
	    }
	    public int get() { 
	    	return count; 
	    }
	}
}
