/*
 * Drives one assistant agent through the clients of its assisted-evacuation team: it reserves a
 * spot on a client, reaches and attaches to it, then runs the client's passive goal until that is
 * reached. Instance keeps a priority queue of per-client subgoals plus a separate list of team
 * goals whose client is fully reserved or should detach. preMove and update pass work to each
 * other through fields: update sets toReserveGoal, toCancelReservation and toAttachToAgent for
 * preMove to carry out, and preMove sets endCurrentGoal and turnPassive for update to act on. The
 * whole goal counts as reached only when this agent has nothing left and every team client is
 * fully occupied.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.PointSeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.geom.Util;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.AssistedEvacClientAgent$AttachmentTpSrc;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;

/**
 * Equality and hashing use the identity of the team object, so two goals built for the same team
 * compare equal.
 */
public class AssistOccupantsGoal implements ISeekGoal, Serializable {

	private static final long serialVersionUID = 1L;

	public final AssistedEvacTeam team;

	public AssistOccupantsGoal(AssistedEvacTeam team) {
		this.team = team;
	}

	@Override
	public boolean equals(Object o) {
		return o == this || o instanceof AssistOccupantsGoal && ((AssistOccupantsGoal) o).team == team;
	}

	@Override
	public int hashCode() {
		// Uses the identity hash of the team to stay consistent with the reference comparison in
		// equals.
		return 0x6384fe ^ System.identityHashCode(team);
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		// Each call makes a new Instance, whose constructor registers the agent as an assistant of
		// the team.
		return new Instance(this, kb, agent);
	}

	public static class Instance implements ISeekGoalInstance, Serializable {

		private static final long serialVersionUID = 1L;
		private final AssistOccupantsGoal assistGoal;
		/**
		 * With NONE, printState never prints; ALL prints for every agent, SELECTED only for
		 * selected agents.
		 */
		private static final PrintState PRINT_STATE = PrintState.NONE;
		/**
		 * Minimum simulation time between two distance recalculations in calcDistances.
		 */
		private static final double CALC_STEP = 1.0;
		private AssistSingleOccupantGoal currentGoal;
		/**
		 * Ordered by AssistSingleOccupantGoal.compareTo; distances are changed in place, so
		 * calcDistances rebuilds the queue instead of relying on it to reorder.
		 */
		private PriorityQueue<AssistSingleOccupantGoal> goals;
		private KB kb;
		private OccAgent agent;
		private boolean isFinished = false;
		private boolean isWaiting = false;
		/**
		 * One-shot flag that needsNewSteeringBehavior reports once and then clears.
		 */
		private boolean needsNewSteering;
		/**
		 * True between makeReservation and the update that confirms or rejects the reserved spot
		 * on goToAgent.
		 */
		private boolean checkingReservation;
		private AssistedEvacClientAgent goToAgent;
		private AssistSingleOccupantGoal newCurrentGoal;
		/**
		 * Path lengths keyed by agent identity; preMove clears it, so each step recomputes paths.
		 */
		private Map<OccAgent, Double> distanceMap;
		private AssistSingleOccupantGoal toReserveGoal;
		private OccAgent toCancelReservation;
		private AssistedEvacClientAgent toAttachToAgent;
		/**
		 * Recomputed by updateGoals; when false, findClosestSingleAgentGoal returns null at once.
		 */
		private boolean includesSingleAgentGoals = true;
		/**
		 * Goals kept out of the queue because isTeamGoal holds for them; updateGoals moves goals
		 * between here and the queue.
		 */
		private ArrayList<AssistSingleOccupantGoal> teamGoals;
		private boolean teamIsFinished;
		private ISteeringBehavior waitGoalBehavior;
		private ANode waitingRoom;
		/**
		 * Goals for which this agent called requestReservation; processLost cancels each one and
		 * puts the goal back in the queue.
		 */
		private ArrayList<AssistSingleOccupantGoal> myReservations;
		private boolean endCurrentGoal = false;
		private boolean turnPassive = false;
		/**
		 * Position at which the idle steering was built, paired with that behavior, so it is
		 * rebuilt only after the agent moves.
		 */
		private Pair<Point3d, ISteeringBehavior> idleSeek;
		/**
		 * Starts at negative infinity so the first calcDistances call always runs.
		 */
		private double nextCalcTime = Double.NEGATIVE_INFINITY;

		enum PrintState {
			ALL, NONE, SELECTED
		}

		public enum AssistSingleOccupantGoalState {
			ATTACH_TO_AGENT, PASSIVE_MODE
		}

		/**
		 * One client to assist, in two phases: ATTACH_TO_AGENT runs the attach goal instance, and
		 * PASSIVE_MODE runs the passive goal instance until it is reached.
		 */
		public static class AssistSingleOccupantGoal implements Serializable, Comparable<AssistSingleOccupantGoal> {

			private static final long serialVersionUID = -2265054545928777934L;

			public final AssistedEvacTeam team;
			public final AssistedEvacTeam$AssistInfo ainfo;
			private final int priority;
			private final KB kb;
			private final OccAgent agent;
			public double distance;
			AttachToAgentGoal$AttachToAgentGoalInstance attachToAgentGoalInstance;
			private PassiveModeGoal$PassiveModeGoalInstance passiveModeGoalInstance;
			AssistSingleOccupantGoalState state;
			private boolean isReachedByAny;

			public AssistSingleOccupantGoal(AssistedEvacTeam team, AssistedEvacTeam$AssistInfo ainfo, OccAgent agent, KB kb) {
				this.team = team;
				this.ainfo = ainfo;
				this.kb = kb;
				this.agent = agent;
				// Clients missing from clientOrder get Integer.MAX_VALUE and sort after every
				// listed client.
				this.priority = team.clientOrder.getOrDefault(ainfo.agent.getId(), Integer.MAX_VALUE);
				reset();
			}

			/**
			 * Drops both goal instances so they are rebuilt lazily through begin, and returns the
			 * goal to the attach phase; used when a goal goes back into the queue.
			 */
			final void reset() {
				distance = 0.0;
				attachToAgentGoalInstance = null;
				passiveModeGoalInstance = null;
				isReachedByAny = false;
				state = AssistSingleOccupantGoalState.ATTACH_TO_AGENT;
			}

			final OccAgent getGoToAgent() {
				return ainfo.agent;
			}

			final ITpSource getAttachPoint() {
				initAttachToAgentGoalInstance();
				// The attach point is the point source of the goal inside the attach instance's
				// go-to-agent instance.
				return attachToAgentGoalInstance.getGoToAgentGoalInstance().getGoal().ptSrc;
			}

			/**
			 * The attach phase never counts as reached; only the passive instance decides, and a
			 * reached result also sets isReachedByAny.
			 */
			final boolean isReached(KB kb, OccAgent agent) {
				switch (state) {
				case ATTACH_TO_AGENT:
					return false;
				case PASSIVE_MODE: {
					initPassiveModeGoalInstance();
					boolean reached = passiveModeGoalInstance.isReached(kb, agent);
					if (reached) {
						isReachedByAny = true;
					}
					return reached;
				}
				default:
					assert false;
					return false;
				}
			}

			public IGoalInstance getCurrentGoal() {
				switch (state) {
				case ATTACH_TO_AGENT:
					initAttachToAgentGoalInstance();
					return attachToAgentGoalInstance;
				case PASSIVE_MODE:
					initPassiveModeGoalInstance();
					return passiveModeGoalInstance;
				default:
					assert false;
					return null;
				}
			}
			/**
			 * Clients with more attached agents come first; ties go by clientOrder priority, or by
			 * distance when the team has no order. Example: this client has 2 attached and the
			 * other 1, so compareByAttachedOccs gives 1 - 2 = -1 and this goal sorts first.
			 */
			@Override
			public int compareTo(AssistSingleOccupantGoal goal) {
				int compareByAttachedOccs = compareByAttachedOccs(goal);
				if (compareByAttachedOccs != 0)
					return compareByAttachedOccs;
				if (team.clientOrder.isEmpty())
					return compareByDistance(goal);
				else
					return orderByInputPreference(goal);
			}

			private int compareByAttachedOccs(AssistSingleOccupantGoal goal) {
				return goal.ainfo.agent.getAssistedEvacClientModule().get().getAttachedAgentsCount() -
						ainfo.agent.getAssistedEvacClientModule().get().getAttachedAgentsCount();
			}

			private int orderByInputPreference(AssistSingleOccupantGoal goal) {
				// A lower priority number sorts first; equal numbers fall back to distance.
				int compare = Integer.compare(priority, goal.priority);
				if (compare == 0)
					return compareByDistance(goal);
				return compare;
			}

			private int compareByDistance(AssistSingleOccupantGoal goal) {
				// distance is 0 after reset until calcDistances sets it, so goals not yet measured
				// tie on distance.
				return Double.compare(distance, goal.distance);
			}

			@Override
			public String toString() {
				return agent.getOcc().name + "->" + getGoToAgent().getOcc().name;
			}

			private void initAttachToAgentGoalInstance() {
				if (attachToAgentGoalInstance != null)
					return;
				// Built on first use and kept until reset, so repeated calls share one instance.
				attachToAgentGoalInstance = ainfo.attach.begin(kb, agent);
			}

			private void initPassiveModeGoalInstance() {
				if (passiveModeGoalInstance != null)
					return;
				passiveModeGoalInstance = ainfo.passive.begin(kb, agent);
			}
		}

		public Instance(AssistOccupantsGoal assistGoal, KB kb, OccAgent agent) {
			this.assistGoal = assistGoal;
			this.kb = kb;
			this.agent = agent;
			this.distanceMap = new IdentityHashMap<>();
			this.teamGoals = new ArrayList<>();
			this.myReservations = new ArrayList<>();
			this.goals = new PriorityQueue<>();
			// The room the agent starts in is its first waiting room.
			this.waitingRoom = agent.getOcc().curNode;
			this.assistGoal.team.addAssistant(agent);
		}

		@Override
		public AssistOccupantsGoal getGoal() {
			return assistGoal;
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			// Never interruptible, so the agent stays on this goal until it is reached.
			return false;
		}

		private void addGoal(AssistSingleOccupantGoal goal) {
			// Duplicate checks run only when assertions are enabled; PriorityQueue itself accepts
			// duplicates.
			assert !goals.contains(goal);
			goals.add(goal);
		}

		private void addManyGoals(Collection<AssistSingleOccupantGoal> collection) {
			assert !Util.containsAny(goals, collection);
			goals.addAll(collection);
		}

		private void addTeamGoal(AssistSingleOccupantGoal goal) {
			assert !teamGoals.contains(goal);
			teamGoals.add(goal);
		}

		private void addManyTeamGoals(Collection<AssistSingleOccupantGoal> collection) {
			assert !Util.containsAny(teamGoals, collection);
			teamGoals.addAll(collection);
		}

		/**
		 * Each added client reopens the instance by clearing the finished and waiting flags; an
		 * empty collection changes nothing.
		 */
		public void addGoals(Collection<AssistedEvacTeam$AssistInfo> collection) {
			if (collection.isEmpty())
				return;

			for (AssistedEvacTeam$AssistInfo ainfo : collection)
				addGoal(new AssistSingleOccupantGoal(assistGoal.team, ainfo, agent, kb));
			isFinished = false;
			isWaiting = false;
			teamIsFinished = false;
		}

		public void removeGoals(Collection<OccAgent> collection) {
			// A given Set is used as it is; any other collection is copied into an identity set,
			// so goals match by client object identity.
			Set set = collection instanceof Set ? (Set) collection : new IdentityHashSet(collection);
			Predicate<AssistSingleOccupantGoal> predicate = goal -> set.contains(goal.getGoToAgent());
			goals.removeIf(predicate);
			teamGoals.removeIf(predicate);
			// A removed client's goal leaves the queue, the team list and the reservation list
			// alike.
			myReservations.removeIf(predicate);
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			// Waiting: build the wait behavior once (idle in waitingRoom under reactive steering,
			// otherwise Arrive at the current location) and reuse it until setWaitingRoom clears
			// it. No current goal: idle around the current position. Otherwise the active phase of
			// the current goal steers.
			if (isWaiting())
				if (waitGoalBehavior == null)
					waitGoalBehavior = kb.getParams().reactive_steering
							? new RoomSeekArea(Collections.singleton(waitingRoom )).getIdleSteer(kb, agent, IdleParams.DEFAULT)
							: new Arrive(agent.getLoc(), null);
				else ;
			else if (currentGoal == null) {
				// Rebuild the idle steering only if the agent has moved more than 1e-6 since it
				// was built, closing the old behavior first.
				if (idleSeek == null || !idleSeek.v1.epsilonEquals(agent.getPos(), 1e-06)) {
					if (idleSeek != null && idleSeek.v2 != null)
						idleSeek.v2.done(kb, agent, false);
					idleSeek = new Pair<>(agent.getPos(),
							new PointSeekArea(agent.getLoc(), 1.0, 0).getIdleSteer(kb, agent, IdleParams.DEFAULT));
				}
				return idleSeek.v2;

			} else
				return currentGoal.getCurrentGoal().generateSteeringBehavior(kb, agent);
			// Reached only from the waiting branch.
			return waitGoalBehavior;
		}

		@Override
		public boolean isReached(KB kb, OccAgent agent) {
			return isFinished && teamIsFinished;
		}

		@Override
		public ISeekArea end(KB kb, OccAgent agent) {
			// Unregisters the assistant from the team, then hands back the seek area that
			// getSeekArea would report.
			assistGoal.team.removeAssistant(agent);
			printState(() -> "Agent " + agent.getOcc().name + " finished assisting occupants");
			return getSeekArea(kb, agent);
		}

		@Override
		public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent) {
			if (isWaiting())
				return IGoalInstance.unknownIdleStatus();
			else
				return null;
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent agent) {
			// With no current goal, waiting counts as progress and plain idling does not; passive
			// mode never reports progress.
			if (currentGoal == null) {
				return isWaiting ? IProgressNote.PROGRESSING : IProgressNote.NOT_PROGRESSING;
			} else if(currentGoal.state.equals(AssistSingleOccupantGoalState.PASSIVE_MODE)){
				return IProgressNote.NOT_PROGRESSING;
			}else {
				return currentGoal.attachToAgentGoalInstance.getProgress(kb, agent);
			}
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue queue) {
		}

		@Override
		public void preMove(KB kb, OccAgent agent, double dt) {
			distanceMap.clear();
			// A pending reservation is made first, after any cancellation, and the step ends
			// without advancing the current subgoal.
			if (toReserveGoal != null) {
				if (toCancelReservation != null) {
					cancelReservation(toCancelReservation);
					toCancelReservation = null;
				}
				makeReservation(toReserveGoal);
				return;
			} else if (toAttachToAgent != null) {
				// Attachment scheduled by update when the goal turned passive; currentGoal is
				// still set at this point, so its attach point is available.
				if (toAttachToAgent.attachAgent(agent, currentGoal.getAttachPoint()))
					printState(() -> "vehicle " + toAttachToAgent + " attached to agent " + agent.getOcc().name);
				toAttachToAgent = null;
			}
			if (currentGoal != null) {
				currentGoal.getCurrentGoal().preMove(kb, agent, dt);
				// Attach phase reached: update ends the attach instance and switches this goal to
				// passive mode.
				if (currentGoal.state.equals(AssistSingleOccupantGoalState.ATTACH_TO_AGENT) && currentGoal.getCurrentGoal().isReached(kb, agent)) {
					printState(() -> "agent " + agent.getOcc().name + " is attached to " + currentGoal.getGoToAgent().getOcc().name + ", turn passive mode on");
					endCurrentGoal = true;
					turnPassive = true;
				}
				// Passive phase reached: update ends it and drops the goal, since turnPassive
				// stays false.
				if (currentGoal.isReached(kb, agent)) {
					endCurrentGoal = true;
				}
			} else {
				// With no current goal, reserve the head of the queue; update confirms the
				// reservation later.
				getNewCurrentGoal();
			}
		}

		private void printState(Supplier<String> supplier) {
			if (PRINT_STATE == PrintState.ALL || (PRINT_STATE == PrintState.SELECTED && agent.isSelected())) {
				System.out.println(kb.getCurrentSimTime() + "\t" + supplier.get());
			}
		}

		@Override
		public ISeekArea update(KB kb, OccAgent agent) {
			// Captures waiting before any change, so the supplier returns the current room as a
			// seek area only when this call turned waiting on.
			boolean waiting = isWaiting();
			Supplier<ISeekArea> supplier = () -> {
				if (isWaiting() && !waiting) {
					return IGoalInstance.getCurrentAreaAsRoom(kb, agent);
				} else {
					return null;
				}
			};
			// Queue empty and no current goal: finish if the team is finished, otherwise wait for
			// new clients.
			if (!isFinished && currentGoal == null && goals.isEmpty()) {
				if (assistGoal.team.isFinished())
					isFinished = true;
				else
					isWaiting = true;
				needsNewSteering = true;
				// With no team goals there is nothing more to check in this call.
				if (teamGoals.isEmpty())
					return supplier.get();
			}
			if (endCurrentGoal) {
				endCurrentGoal = false;
				needsNewSteering = true;
				if (currentGoal != null) {
					currentGoal.getCurrentGoal().end(kb, agent);
					// Turning passive keeps currentGoal and schedules the attachment for the next
					// preMove; otherwise the client is removed from the team and the agent waits
					// in that client's room.
					if (turnPassive) {
						currentGoal.state = AssistSingleOccupantGoalState.PASSIVE_MODE;
						turnPassive = false;
						toAttachToAgent = goToAgent;
						checkingReservation = false;
						printState(() -> "Agent" + agent.getOcc().name + " turning passive");

					} else {
						goals.remove(currentGoal);
						assistGoal.team.removeClient(currentGoal.getGoToAgent());
						setWaitingRoom(currentGoal.getGoToAgent().getOcc().curNode, agent);
						printState(() -> "Agent" + agent.getOcc().name + " turning active again after: " + currentGoal.getGoToAgent().getOcc().name);
						currentGoal = null;
					}
				}
			}
			updateGoals();
			if (!goals.isEmpty())
				isFinished = false;
			// Finishing is checked against team goals. teamIsFinished holds only if every team
			// client is fully occupied, and a client that is neither detaching nor fully reserved
			// reopens the agent and schedules a reservation for it; the last such goal in the list
			// wins.
			if (isFinished) {
				boolean allFullyOccupied = true;
				for (AssistSingleOccupantGoal goal : teamGoals) {
					if (!goal.getGoToAgent().getAssistedEvacClientModule().get().isFullyOccupied())
						allFullyOccupied = false;
					if (!shouldDetach(goal) && !goal.getGoToAgent().getAssistedEvacClientModule().get().isFullyReserved()) {
						isFinished = false;
						toReserveGoal = goal;
					}
				}
				teamIsFinished = allFullyOccupied;
				return supplier.get();
			}

			if (checkingReservation) {
				printState(() -> "Agent " + agent.getOcc().name + " checking reservation: " + goToAgent.getOcc().name);
				AssistedEvacClientAgent$AttachmentTpSrc reservedSpot = goToAgent.getReservedSpot(agent);
				// No spot yet: checkingReservation stays true, so the next update checks again.
				if (reservedSpot == null) {
					needsNewSteering = true;
					printState(() -> "Agent " + agent.getOcc().name + " no free spot at: " + goToAgent.getOcc().name);
					return supplier.get();
				}
				// The client still lacks reservations, so a client with fewer missing helpers (or
				// equal missing and more attached) is preferred. Failing that, switch only if this
				// client's nearest reserving assistant is closer to the other client than the
				// other client's nearest reserver is to this one. Example: minMine 10 and
				// minTheirs 15 means switch. Null means stay.
				if (goToAgent.isPartiallyReserved()) {
					// Decide whether another client is a better choice than the partially reserved one
					AssistSingleOccupantGoal goal = ((Supplier<AssistSingleOccupantGoal>) () -> {
						AssistSingleOccupantGoal partialGoal = findClosestPartiallyOccupiedGoal();
						if (partialGoal == null) {
							// Without another partially reserved client, fall back to a client
							// missing exactly one reservation.
							AssistSingleOccupantGoal singleGoal = findClosestSingleAgentGoal();
							if (singleGoal == null) {
								printState(() -> "Agent " + agent.getOcc().name + " will assist a partially reserved agent: " + goToAgent.getOcc().name);
								return null;
							}
							return singleGoal;
						}
						printState(() -> "Agent " + agent.getOcc().name + " considering assisting: " + partialGoal.getGoToAgent().getOcc().name);
						int missingAttachedAgentsCount = goToAgent.getMissingAttachedAgentsCount();
						int missingAttachedAgentsCount1 = partialGoal.getGoToAgent().getAssistedEvacClientModule().get().getMissingAttachedAgentsCount();
						if (missingAttachedAgentsCount1 < missingAttachedAgentsCount || ((missingAttachedAgentsCount1 == missingAttachedAgentsCount && partialGoal.getGoToAgent().getAssistedEvacClientModule().get().getAttachedAgentsCount() > goToAgent.getAttachedAgentsCount()))) {
							return partialGoal;
						} else {
							// Distance as seen by that assistant's own instance and its distance
							// cache; assistants running another goal count as infinitely far.
							BiFunction<OccAgent, OccAgent, Double> function = (spotAgent, targetAgent) -> {
								IGoalInstance currentGoalInstance = AiUtil.getCurrentGoalInstance(spotAgent);
								assert currentGoalInstance instanceof Instance;
								if (currentGoalInstance instanceof Instance)
									return ((Instance) currentGoalInstance).getDistanceTo(targetAgent);
								else
									return Double.POSITIVE_INFINITY;
							};
							double minMine = Double.MAX_VALUE;
							for (OccAgent myAgent : goToAgent.getReservedSpots()) {
								double d = function.apply(myAgent, partialGoal.getGoToAgent());
								if (d < minMine)
									minMine = d;
							}
							double minTheirs = Double.MAX_VALUE;
							for (OccAgent theirAgent : partialGoal.getGoToAgent().getAssistedEvacClientModule().get().getReservedSpots()) {
								double d = function.apply(theirAgent, goToAgent.getOccAgent());
								if (d < minTheirs)
									minTheirs = d;
							}

							final double myDist = minMine;
							final double theirDist = minTheirs;
							printState(() -> "Agent " + agent.getOcc().name + " my dist: " + myDist + " their dist: " + theirDist);
							if (minMine < minTheirs || (minMine == minTheirs && partialGoal.getGoToAgent().getPriority(kb) > goToAgent.getOccAgent().getPriority(kb)))
								return partialGoal;
							printState(() -> "Agent " + agent.getOcc().name + " will wait at " + goToAgent.getOcc().name);
							return null;
						}
					}).get();
					if (goal != null) {
						toReserveGoal = goal;
						// The next preMove cancels the reservation on the current client and
						// reserves the new one.
						toCancelReservation = goToAgent.getOccAgent();
						printState(() -> "Agent " + agent.getOcc().name + " will switch to " + goal.getGoToAgent().getOcc().name);
					}
				}
				// No switch: adopt the reserved goal and keep checking while the client stays
				// partially reserved, so a later switch is still possible.
				if (toReserveGoal == null) {
					needsNewSteering = true;
					currentGoal = newCurrentGoal;
					isWaiting = false;
					goals.remove(currentGoal);
					printState(() -> "Agent " + agent.getOcc().name + " assisting: " + currentGoal.getGoToAgent().getOcc().name + " at spot: " + reservedSpot.getTriPoint());
					checkingReservation = currentGoal.getGoToAgent().getAssistedEvacClientModule().get().isPartiallyReserved();

				} else {
					// A goal given up after it started is reset and queued again so it can be
					// picked later.
					if (currentGoal != null) {
						currentGoal.reset();
						assert !teamGoals.contains(currentGoal);
						addGoal(currentGoal);
						currentGoal = null;
					}
				}
			}
			return supplier.get();
		}

		/**
		 * Polls in queue order, which need not be distance order, until the first partially
		 * reserved client other than the current target, then puts back every polled goal.
		 */
		private AssistSingleOccupantGoal findClosestPartiallyOccupiedGoal() {
			AssistSingleOccupantGoal goal = null;
			ArrayList<AssistSingleOccupantGoal> list = new ArrayList<>();
			while (!goals.isEmpty()) {
				AssistSingleOccupantGoal goal1 = goals.poll();
				OccAgent goToAgent = goal1.getGoToAgent();
				if (!goToAgent.equals(this.goToAgent.getOccAgent()) &&
						goToAgent.getAssistedEvacClientModule().get().isPartiallyReserved()) {
					goal = goal1;
					list.add(goal1);
					break;
				} else {
					list.add(goal1);
				}
			}
			addManyGoals(list);
			return goal;
		}

		/**
		 * Same scan as the partial search, but it looks for a client missing exactly one
		 * reservation.
		 */
		private AssistSingleOccupantGoal findClosestSingleAgentGoal() {
			if (!includesSingleAgentGoals)
				return null;
			AssistSingleOccupantGoal goal = null;
			ArrayList<AssistSingleOccupantGoal> list = new ArrayList<>();
			while (!goals.isEmpty()) {
				AssistSingleOccupantGoal goal1 = goals.poll();
				OccAgent goToAgent = goal1.getGoToAgent();
				if (!goToAgent.equals(this.goToAgent.getOccAgent()) &&
						goToAgent.getAssistedEvacClientModule().get().getMissingReservationCount() == 1) {
					goal = goal1;
					list.add(goal1);
					break;
				} else {
					list.add(goal1);
				}
			}
			addManyGoals(list);
			return goal;
		}

		private boolean isTeamGoal(AssistSingleOccupantGoal goal) {
			// A goal belongs to the team list once its client is fully reserved or should detach.
			return goal.getGoToAgent().getAssistedEvacClientModule().get().isFullyReserved()
					|| shouldDetach(goal);
		}

		/**
		 * Team goals leave the queue, but those whose agent is no longer a client are dropped
		 * outright; team goals that no longer qualify go back to the queue.
		 */
		private void updateGoals() {
			boolean includesSingle = false;
			List<AssistSingleOccupantGoal> list = new ArrayList<>();
			for (Iterator<AssistSingleOccupantGoal> iterator = goals.iterator(); iterator.hasNext(); ) {
				AssistSingleOccupantGoal goal = iterator.next();
				if (isTeamGoal(goal)) {
					iterator.remove();
					if (isClient(goal))
						list.add(goal);
				} else if (goal.getGoToAgent().getAssistedEvacClientModule().get().getRequiredAttachedAgentsCount() == 1)
					includesSingle = true;
			}
			includesSingleAgentGoals = includesSingle;
			for (Iterator<AssistSingleOccupantGoal> iterator = teamGoals.iterator(); iterator.hasNext(); ) {
				AssistSingleOccupantGoal goal = iterator.next();
				if (!isTeamGoal(goal)) {
					iterator.remove();
					addGoal(goal);
				}
			}
			addManyTeamGoals(list);
		}

		private boolean shouldDetach(AssistSingleOccupantGoal goal) {
			return shouldDetach(goal.getGoToAgent());
		}

		public boolean shouldDetach(OccAgent agent) {
			// Non-clients always detach; a client detaches when its module is present and says so.
			return !isClient(agent) || agent.getAssistedEvacClientModule().isPresent() && agent.getAssistedEvacClientModule().get().shouldDetach();
		}

		private boolean isClient(OccAgent agent) {
			return assistGoal.team.clients.containsKey(agent);
		}

		private boolean isClient(AssistSingleOccupantGoal goal) {
			return isClient(goal.getGoToAgent());
		}

		private void getNewCurrentGoal() {
			if (goals.isEmpty())
				return;
			// Refresh distances (throttled) before taking the head of the queue.
			calcDistances();
			makeReservation(goals.peek());
		}

		private void makeReservation(AssistSingleOccupantGoal newCurrentGoal) {
			// Assumes the client's assisted-evacuation module is present.
			goToAgent = newCurrentGoal.ainfo.agent.getAssistedEvacClientModule().get();
			printState(() -> "Agent " + agent.getOcc().name + " reserving spot: " + goToAgent.getOcc().name);
			goToAgent.requestReservation(agent, getDistanceTo(goToAgent.getOccAgent()));
			myReservations.add(newCurrentGoal);
			checkingReservation = true;
			toReserveGoal = null;
			this.newCurrentGoal = newCurrentGoal;
		}

		private void cancelReservation(OccAgent agent) {
			if (agent.getAssistedEvacClientModule().get().cancelReservation(this.agent)) {
				printState(() -> "Agent " + this.agent.getOcc().name + " canceling reservation with " + agent.getOcc().name);
			}
		}

		private void calcDistances() {
			// Throttled by CALC_STEP: a run at time 3.2 sets nextCalcTime to 4.2, and calls before
			// then do nothing. The queue is rebuilt because changed distances do not reorder a
			// PriorityQueue.
			if (kb.getCurrentSimTime() < nextCalcTime)
				return;
			nextCalcTime = kb.getCurrentSimTime() + CALC_STEP;
			PriorityQueue<AssistSingleOccupantGoal> queue = new PriorityQueue<>();
			for (AssistSingleOccupantGoal goal : new ArrayList<>(goals)) {
				goal.distance = getDistanceTo(goal.getGoToAgent());
				queue.add(goal);
			}
			goals = queue;
		}

		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent agent) {
			if (isWaiting())
				return null;
			if (currentGoal == null) {
				return IGoalInstance.getCurrentAreaAsPoint(kb, agent);
			} else {
				return currentGoal.getCurrentGoal().getSeekArea(kb, agent);
			}
		}

		@Override
		public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
			// The pending flag wins once; after that, only the current goal's active phase
			// decides.
			if (needsNewSteering) {
				needsNewSteering = false;
				return true;
			}
			if (currentGoal == null) {
				return false;
			}
			return currentGoal.getCurrentGoal().needsNewSteeringBehavior(kb, agent);
		}

		@Override
		public String toString() {
			if (currentGoal != null)
				return currentGoal.toString();
			return "Assist occupants: no current goal";
		}

		public Double getDistanceTo(OccAgent agent) {
			// Length of the shortest path from this assistant to the target's triangle and
			// location, or infinity when no path is found; cached until the next preMove.
			return distanceMap.computeIfAbsent(agent, key -> {
				TriPoint point = new TriPoint(agent.getOcc().tri, agent.getOcc().loc);
				Shortest shortest = new Shortest(new PathGen.PointGoal(point), false);
				if (shortest.getPath(kb, this.agent, true) == null)
					return Double.POSITIVE_INFINITY;
				return shortest.getPath(kb, this.agent, true).length(false);
			});
		}

		public boolean isWaiting() {
			// Also counts as waiting when this agent is finished but the team is not.
			return isWaiting || isFinished && !teamIsFinished;
		}

		private void reAddGoal(AssistSingleOccupantGoal goal) {
			// A goal already in the queue stays there; otherwise it moves from the team list back
			// into the queue.
			if (!goals.contains(goal)) {
				teamGoals.remove(goal);
				addGoal(goal);
			} else {
				assert !teamGoals.contains(goal);
			}
		}

		@Override
		public void processLost(KB kb, OccAgent agent) {
			// Losing the path cancels every reservation, resets goals that are not queued,
			// requeues them all, and makes the agent wait in its current room.
			myReservations.forEach(goal -> {
				cancelReservation(goal.getGoToAgent());
				if (!goals.contains(goal))
					goal.reset();
				reAddGoal(goal);
			});
			myReservations.clear();
			currentGoal = null;
			setWaitingRoom(agent.getOcc().curNode, agent);
		}

		private void setWaitingRoom(ANode node, OccAgent agent) {
			// A null node falls back to the agent's current room; the old wait behavior is closed
			// so generateSteeringBehavior builds one for the new room.
			waitingRoom = node == null ? agent.getOcc().curNode : node;
			if (waitGoalBehavior != null)
				waitGoalBehavior.done(kb, agent, false);
			waitGoalBehavior = null;
		}

		public OccAgent getCurrentClient() {
			return currentGoal == null ? null : currentGoal.getGoToAgent();
		}
	}
}
