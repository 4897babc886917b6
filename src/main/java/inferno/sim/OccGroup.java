/*
 * Groups occupant agents that move together and decides how fast the group may go. Each update
 * first resolves occupants registered before the simulation into agents, then merges queued
 * joiners in priority order. It drops members that are done or that belong to another group,
 * publishes the disconnect flag and recomputes the speed state and the effective spacing limit.
 * Synchronized methods record joiners, disconnect reports and blocking occupants, and update
 * drains or reads them later. Readiness depends either on the total member count or on per-profile
 * minimum counts. FinishedGoalsCounter ranks members by the number of goals reached since they
 * were first seen.
 */
package inferno.sim;

import inferno.data2.Occupant;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class OccGroup implements IOccGroup, Serializable{
	static final long serialVersionUID = 1L;
	public final String groupName;
	public final double slowdownTime;
	public final boolean respectSocialDist;
	/**
	 * Accumulates the restrictions of every member added through addMember.
	 */
	public final OccProfileSim$CompRestrictions componentRestrictions;
	public final Color color, templateColor; // color is the used color, template is static representation
	public BehaviorSim behavior;
	public OccGroupType type;
	public double slowDownStart;

	public final boolean requiresLeader;
	public final OccProfileSim leaderProfile;
	
	private final int groupID;
	private final double d_maxDistance;
	/**
	 * Spacing limit in effect: d_maxDistance, widened by the largest member social distance when
	 * respectSocialDist is set.
	 */
	private double d_currMaxDist;
	private OccAgent leader;
	private Occupant leaderInitOcc;
	/**
	 * Joiners queued by joinDynamically; addNewMembers swaps this list out under the lock.
	 */
	private List<OccAgent> newDynamicMembers = new ArrayList<>();
	private FinishedGoalsCounter finishedGoalCounter;
	private boolean initialized = false;
	private boolean active = false;
	/**
	 * Package-private so that FinishedGoalsCounter can filter its top ranking against current
	 * membership.
	 */
	final Set<OccAgent> activeAgents = new LinkedHashSet<>();
	private Integer minSize;
	private boolean isReady = false;
	/**
	 * usedProfilesMap exists only when a minimum-size profile map was given; it counts members
	 * added per parent profile.
	 */
	private Map<OccProfileSim, Integer> minSizeProfMap, prefSizeProfMap, usedProfilesMap;
	private SpeedState speedState;
	/**
	 * True if the group is actually disconnected but not detected yet.
	 */
	private boolean d_intIsDisconnected = false;
	/**
	 * True if the disconnect has already been detected. 
	 */
	private boolean d_extIsDisconnected = false;
	/**
	 * Unblock timestamp last seen by setDisconnected; a different value re-arms the disconnect
	 * flag.
	 */
	private double lastDisconnectedReset = Double.NEGATIVE_INFINITY; 
	private Set<OccAgent> occsInTheWay;
	/**
	 * Slowest member max velocity, left at Double.MAX_VALUE while no member has been added.
	 */
	private double minSpeed = Double.MAX_VALUE;
	private List<Occupant> initOccs;

	public OccGroup(int id, String groupName, double maxDist, double slowdownTime,
			boolean requiresLeader, boolean respectSocialDist, Color color, Color templateColor) {
		// With minimum size 0 and no profile maps, isReady is true as soon as it is asked.
		this(id, groupName, maxDist, slowdownTime, requiresLeader, respectSocialDist, 0, null, null, null, color, templateColor);
	}

	public OccGroup(int id, String groupName, double maxDist, double slowdownTime,
			boolean requiresLeader, boolean respectSocialDist, Integer minGroupSize, Map<OccProfileSim, Integer> minSizeProfMap, 
			Map<OccProfileSim, Integer> prefSizeProfMap, OccProfileSim leaderProfile, Color color, Color templateColor) {
		this.groupID = id;
		this.groupName = groupName;
		this.d_maxDistance = maxDist;
		d_currMaxDist = d_maxDistance;
		this.slowdownTime = slowdownTime;
		this.requiresLeader = requiresLeader;
		this.minSize = minGroupSize;
		this.minSizeProfMap = minSizeProfMap;
		this.prefSizeProfMap = prefSizeProfMap;
		this.leaderProfile = leaderProfile;
		this.color = color;
		this.templateColor = templateColor;
		this.occsInTheWay = new HashSet<>();
		this.respectSocialDist = respectSocialDist;
		if (minSizeProfMap != null)
			usedProfilesMap = new LinkedHashMap<>();
		// The counter copies the still-empty activeAgents, so every member reaches it through
		// addAgent.
		finishedGoalCounter = new FinishedGoalsCounter(activeAgents, this);
		
		componentRestrictions = new OccProfileSim$CompRestrictions();
	}
	
	@Override
	public void update(KB kb) {
		init(kb);
		addNewMembers(kb);

		// Check activation
		active = (active || shouldActivate()) && !shouldDeactivate();
		if (!active) {
			return;
		}

		// Remove members, who are done
		List<OccAgent> membersToRemove = new ArrayList<>();
		for (OccAgent occAgent : activeAgents) {
			updateAgent(occAgent, membersToRemove);
		}
		activeAgents.removeAll(membersToRemove);
		// The minimum is rescanned only if a removed member had exactly the current minimum speed.
		if (!membersToRemove.isEmpty() && (membersToRemove.stream().anyMatch(a->a.getOcc().maxVel == minSpeed))) {
			updateMinSpeed();
		}
		// External readers see the disconnect state from the last completed update, not the latest
		// report.
		d_extIsDisconnected = d_intIsDisconnected;

		//Update movement state
		updateSpeedState(kb);
		
		updateMaxDist(kb);
	}

	private void updateMaxDist(KB kb) {
		double newMaxDist = d_maxDistance;
		if (respectSocialDist) {
			double maxSocialDist = 0.0;
			for (OccAgent f : activeAgents) {
				float infDist = f.getSocialDistance();
				if (Float.isNaN(infDist)) continue;
				maxSocialDist = Math.max(maxSocialDist, infDist);
			}
			// With d_maxDistance 2.0 and member social distances 1.0 and 1.5, the limit is 3.5.
			// NaN distances are ignored, and with no usable values the limit stays 2.0.
			newMaxDist = maxSocialDist + d_maxDistance;
		}
		d_currMaxDist = newMaxDist;
	}

	private void updateMinSpeed() {
		minSpeed = Double.MAX_VALUE;
		for (OccAgent occAgent : activeAgents) {
			if (occAgent.getOcc().maxVel <  minSpeed) {
				minSpeed = occAgent.getOcc().maxVel;
			}
		}
	}

	private void updateAgent(OccAgent occAgent, List<OccAgent> membersToRemove) {
		if (occAgent.isDone() || occAgent.getOcc().occupantGroup != this) {
			membersToRemove.add(occAgent);
		} else {
			finishedGoalCounter.updateAgent(occAgent);
		}
	}

	/**
	 * Adds members which requested to be added at the runtime
	 */
	private void addNewMembers(KB kb) {
		List<OccAgent> batch;
		// Swapping the list under the lock lets joinDynamically keep queuing while this batch is
		// processed.
		synchronized (this) {
			batch = newDynamicMembers;
			newDynamicMembers = new ArrayList<>();
		}
		// Ascending priority. signum keeps small gaps from truncating to 0: a difference of 0.2
		// cast directly to int would give 0, but signum gives 1.
		batch.sort((a, b) -> (int) Math.signum(a.getOcc().priority - b.getOcc().priority));
		for (OccAgent newMember : batch) {
			addMember(kb, newMember);
		}

		// The leader is the first member of this batch flagged isGroupLeader, and only if no
		// leader exists yet.
		if (requiresLeader && leader == null) {
			for (OccAgent occAgent : batch) {
				if (occAgent.getOcc().isGroupLeader) {
					leader = occAgent;
					break;
				}
			}
		}
		batch.clear();
	}

	private void addMember(KB kb, OccAgent newMember) {
		activeAgents.add(newMember);
		// Once the group has two or more members, every member's target reservations are cancelled
		// so each picks its target again.
		if (activeAgents.size() > 1) { // force agents to reassess their best target (in case group formation changed their path/goals)
			for (OccAgent occAgent : activeAgents) {
				kb.getOccTargets().cancelReservations(kb, occAgent, 
						true, true);
			}
		}
		finishedGoalCounter.addAgent(newMember);
		if(usedProfilesMap != null)
			usedProfilesMap.compute(newMember.getOcc().parentProfile, (k, v) -> (v == null) ? 1 : v+1);
		if (newMember.getOcc().maxVel <  minSpeed) {
			minSpeed = newMember.getOcc().maxVel;
		}
		componentRestrictions.add(newMember.getOcc().compRestrictions);
		// Membership is set last; updateAgent later removes any member whose occupantGroup points
		// elsewhere.
		newMember.getOcc().occupantGroup = this;
	}

	private boolean shouldActivate() {
		return !activeAgents.isEmpty();
	}
	
	private boolean shouldDeactivate() {
		return activeAgents.isEmpty();
	}

	private void init(KB kb) {
		if(initialized) return;
		
		if (leaderInitOcc != null) {
			// Occupants registered before the run are resolved to live agents by id.
			OccAgent leaderInit = kb.getAgent(leaderInitOcc.id);
			assert leaderInit != null;

			setLeader(leaderInit);
			leaderInitOcc = null;
		}
		
		if (initOccs != null) {
			for (Occupant occ : initOccs) {
				OccAgent occInit = kb.getAgent(occ.id);
				assert occInit != null;
				// joinInstantly may pick a leader here if none was restored from leaderInitOcc
				// above.
				joinInstantly(kb, occInit);
			}
			initOccs = null;
		}
		initialized = true;
	}

	public Set<OccAgent> getHighestRankingAgents() {
		return finishedGoalCounter.getHighestRankingAgents();
	}
	
	public int getMembersRanking(OccAgent occAgent) {
		return finishedGoalCounter.getMembersRanking(occAgent);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Group ").append(groupID).append(":");
		if (leader != null)
			sb.append("Leader:").append(leader.getName()).append(";");
		sb.append("[");
		for (OccAgent occAgent : activeAgents) {
			sb.append(occAgent.getName()).append(";");
		}
		sb.append("]");
		return sb.toString();
	}

	public OccAgent getLeader() {
		return leader;
	}

	public boolean hasLeader() {
		return leader != null;
	}

	@Override
	public synchronized void joinDynamically(OccAgent occAgent) {
		newDynamicMembers.add(occAgent);
	}

	public void joinInstantly(KB kb, OccAgent occAgent){ 
		addMember(kb, occAgent);
		// The first instantly joined member whose profile matches leaderProfile becomes leader;
		// with no leaderProfile, the first member qualifies.
		if (requiresLeader && leader == null && (leaderProfile == null || leaderProfile == occAgent.getOcc().parentProfile)) {
			setLeader(occAgent);
			occAgent.getOcc().isGroupLeader = true;
		}
	} 

	public Set<OccAgent> getMembers() {
		return Collections.unmodifiableSet(activeAgents);
	}

	public boolean isMember(OccAgent occAgent) {
		return activeAgents.contains(occAgent);
	}

	@Override
	public int getID() {
		return groupID;
	}

	@Override
	public boolean requiresLeader() {
		return requiresLeader;
	}

	@Override
	public boolean respectSocialDist() {
		return respectSocialDist;
	}

	@Override
	public BehaviorSim getBehavior() {
		return behavior;
	}

	@Override
	public double getMaxDistance() {
		return d_maxDistance;
	}
	
	@Override
	public double getCurrentMaxDist() {
		return d_currMaxDist;
	}

	@Override
	public double getSlowdownTime() {
		return slowdownTime;
	}

	/**
	 * Readiness latches: once true it stays true until setIsReady changes it. In per-profile mode,
	 * every profile needs its minimum count; for minimums {A:2, B:1} with used {A:2}, the group is
	 * not ready.
	 */
	public synchronized boolean isReady() {
		if(usedProfilesMap == null)
			isReady = isReady || (activeAgents.size() >= minSize);
		else if(!isReady){
			boolean allPresent = true;
			for(OccProfileSim p : minSizeProfMap.keySet()) {
				if(usedProfilesMap.getOrDefault(p, 0) < minSizeProfMap.get(p)) {
					allPresent = false;
					break;
				}
			}
			isReady = isReady || allPresent;
		}
		return isReady;
	}
	
	public void setIsReady(boolean isReady) {
		this.isReady = isReady;
	}

	public int getMinSize() {
		return minSize;
	}
	
	public void setMinSize(int minSize) {
		this.minSize = minSize;
	}
	
	public void setLeader(OccAgent leader) {
		this.leader = leader;
		
	}

	/**
	 * With preferred sizes, only a listed profile with free slots may join; for preferred {A:3}
	 * with 3 A members, a fourth is refused. Otherwise joining is allowed only until the group is
	 * ready.
	 */
	public boolean canJoin(OccAgent occ) {
		if(prefSizeProfMap != null) {
			OccProfileSim prof = occ.getOcc().parentProfile;
			if(!prefSizeProfMap.containsKey(prof)) return false;
			return prefSizeProfMap.get(prof) > usedProfilesMap.getOrDefault(prof, 0);
		}
		else return !isReady();
	}
	
	private void updateSpeedState(KB kb) {
		if(!isReady) {
			speedState = SpeedState.STOP;
		}
		else if(d_intIsDisconnected) {
			// Blocking occupants keep the group at full speed. Otherwise GO becomes SLOW_DOWN with
			// a start time, and SLOW_DOWN becomes STOP once slowdownTime has elapsed.
			if (!occsInTheWay.isEmpty()) { //occupants can squeeze by
				speedState = SpeedState.GO;
			}else if(speedState == SpeedState.GO) { //Must decelerate
				speedState = SpeedState.SLOW_DOWN;
				slowDownStart = kb.getCurrentSimTime();
			} else if(speedState == SpeedState.SLOW_DOWN && kb.getCurrentSimTime() - slowDownStart > slowdownTime){ // Keep slowing down
				speedState = SpeedState.STOP;
			}
		}else {
			speedState = SpeedState.GO;
		}
	}

	/**
	 * @param lastAgentsUnblockTime timestamp for when disconnect was reset 
	 */
	public synchronized void setDisconnected(boolean externallyDisconnected, double lastAgentsUnblockTime) {
		// A new unblock timestamp sets the flag to true, and the AND keeps it true only while each
		// report since then says disconnected. A single false report clears it until the timestamp
		// changes again.
		if(lastDisconnectedReset != lastAgentsUnblockTime) {
			d_intIsDisconnected = true;
			lastDisconnectedReset = lastAgentsUnblockTime;
		} 
		d_intIsDisconnected &= externallyDisconnected;
	}

	public boolean isDisconnected() {
		return d_extIsDisconnected;
	}

	public SpeedState getSpeedState() {
		return speedState;
	}
	
	public synchronized void setInTheWay(OccAgent occ, boolean inTheWay) {
		if(inTheWay) occsInTheWay.add(occ);
		else occsInTheWay.remove(occ);
	}

	public int getCurrentSize() {
		return getMembers().size();
	}

	public double getMinVel() {
		return minSpeed;
	}

	public void addOccOnInit(Occupant initOcc) {
		if(initOcc == null) return;
		if(initOccs == null) initOccs = new ArrayList<>();
		initOccs.add(initOcc);
	}

	public void addLeaderOnInit(Occupant initLeader) {
		leaderInitOcc = initLeader;
	}

	public List<Occupant> getInitOccs() {
		return initOccs;
	}

	public Occupant getInitLeader() {
		return leaderInitOcc;
	}
	
	/**
	 * Picks a random profile that still has preferred slots; returns null when none is left or no
	 * preferred map exists.
	 */
	public OccProfileSim getNextProfile(Random rnd) {
		if(prefSizeProfMap != null) {
			List<OccProfileSim> profs = new ArrayList<>(prefSizeProfMap.keySet());
			Collections.shuffle(profs, rnd);
			for(OccProfileSim occ : profs) {
				if(prefSizeProfMap.get(occ) - usedProfilesMap.getOrDefault(occ, 0) > 0) {
					return occ;
				}
			}
		}
		return null;
	}

	/**
	 * @return true if the group has been initialized by the KB
	 */
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public Color getColor() {
		return color;
	}

	/**
	 * Tracks how many goals an agent has finished and his/her ranking. 
	 * 0 finished goal = lowest ranking
	 * All finished goals = highest ranking
	 */
	public static class FinishedGoalsCounter implements Serializable {
		static final long serialVersionUID = 1L;
		
		/**
		 * Sorted to have the highest ranking agent on the last index
		 */
		private final ArrayList<Set<OccAgent>> ranking;
		/**
		 * Stores for each agent the goal index seen at its first update. The agent progress is
		 * the current goal index minus this value.
		 */
		private final IdentityHashMap<OccAgent, Integer> startingGoalIDs;
		/**
		 * Owning group; its active agents filter the highest ranking set.
		 */
		private OccGroup group;


		/**
		 * Creates a finished goals counter that counts goals done by the groups members
		 * @param members initial members, all placed in the lowest ranking
		 */
		public FinishedGoalsCounter(Collection<OccAgent> members, OccGroup group) {
			this.group = group;
			ranking = new ArrayList<Set<OccAgent>>();
			// The initial set is a copy, so later changes to the passed collection do not reach
			// the ranking.
			ranking.add(new LinkedHashSet<OccAgent>(members));
			startingGoalIDs = new IdentityHashMap<>();
		}

		public void addAgent(OccAgent occAgent) {
			ranking.get(0).add(occAgent);
		}

		public void addAgents(List<OccAgent> occAgent) {
			ranking.get(0).addAll(occAgent);
		}
		
		public void updateAgent(OccAgent occAgent) {
			 int goalsDone = occAgent.getGoalIx() -
					 startingGoalIDs.computeIfAbsent(occAgent, k->k.getGoalIx());
			 if(goalsDone >= ranking.size()) {
				 // Adds empty levels up to goalsDone; e.g. with 1 level and goalsDone 2, levels 1
				 // and 2 are created.
				 for(int i = ranking.size(); i <= goalsDone; ++i)
					 ranking.add(new LinkedHashSet<>());
			 }
			 // An agent moving up is removed from every lower level and placed in its new level.
			 if(!ranking.get(goalsDone).contains(occAgent)) {
				 // occupant changed the ranking levels => update ranking accordingly
				 for(int i = 0; i < goalsDone; ++i) { // remove occAgent from lower standing 
					 ranking.get(i).remove(occAgent);
				 }
				 ranking.get(goalsDone).add(occAgent);
			 }
		}
		
		public Set<OccAgent> getHighestRankingAgents() {
			// The top level can still hold agents that have left the group, so it is filtered
			// against current members.
			Set<OccAgent> res = new LinkedHashSet<>(ranking.get(ranking.size()-1));
			res.retainAll(group.activeAgents);
			return Collections.unmodifiableSet(res);
		}

		/**
		 * Returns the ranking index of an occAgent. Goals finished later index is higher than goals finished sooner.
		 * The "no goals finished" ranking is 0.
		 */
		public int getMembersRanking(OccAgent occAgent) {
			// Agents never passed to updateAgent rank 0; otherwise the rank is the current goal
			// index minus the baseline.
			if(!startingGoalIDs.containsKey(occAgent)) return 0;
			int startGoal = startingGoalIDs.get(occAgent).intValue();
			return (occAgent.isDone() ? 0 : occAgent.getGoalIx())
					- startGoal;
		}
	}

	public enum SpeedState {
		GO, // full speed
		SLOW_DOWN, // gradually decelerate
		STOP // full stop
	}
}
