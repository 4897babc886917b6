package inferno.sim.ai;

import inferno.data2.AttractorSim;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IGoalInstance.IdleInfo;
import inferno.data2.ai.IProgressNote;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim$BehaviorInProgress;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

/**
 * The default AI core runs the goals of the agent's current behavior and lets attractors
 * interrupt them.
 */
public class DefaultAiCore extends AGoalAiCore
{
	private static final long serialVersionUID = 1L;

	private AttractorState d_attrState; // TBD: Init on rebuild?
	private IGoalInstance d_goalInst; // If initialized, this is the current goal
	private ISteeringBehavior d_steer; // Initialized by init()
	private OccTarget d_currOccTarget; // Current occupant target in use, or null
	ISeekArea d_currSeekArea; // Current seek area, or null if none
	private boolean d_moreToDo;
	private boolean d_lookAtInvalid; // TODO: This is a hack: Occupant might should keep track of this

	/* init() must be called prior to using any methods */
	public DefaultAiCore()
	{
		d_attrState = new AttractorState(this);
		d_currOccTarget = null;
		d_lookAtInvalid = false;
		d_moreToDo = true;
		d_steer = null;
	}

	private boolean isInitialized()
	{
		// init() always assigns d_steer through initGoalInst, so a non-null steering marks the
		// core as initialized.
		return d_steer != null;
	}

	/**
	 * Gets the seek area this AI wishes the agent to seek.
	 * 
	 * @param kb Reason data.
	 * @param agent Occurrence context.
	 * @return The current seek area, or null if there is none.
	 */
	@Override
	public ISeekArea getCurrentSeekArea(KB kb, OccAgent agent)
	{
		return d_currSeekArea;
	}

	/**
	 * Gets the attractor the agent is currently seeking or interacting with, or empty if no such
	 * attractor exists.
	 */
	@Override
	public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent)
	{
		return d_attrState.getAttractorInUse(kb, agent);
	}

	/**
	 * Gets the target the agent is currently interacting with (or seeking).
	 * 
	 * @return The target, or empty if none.
	 */
	@Override
	public Optional<OccTarget> getOccTargetInUse(KB kb, OccAgent agent)
	{
		return Optional.ofNullable(d_currOccTarget);
	}

	/**
	 * Gets the current goal instance, or the agent's default goal if no goal has been started.
	 */
	@Override
	public IGoalInstance getCurrentGoalInstance(OccAgent agent)
	{
		return d_goalInst != null ? d_goalInst : AiUtil.getDefaultCurrGoal(agent);
	}

	/**
	 * Gets the steering behavior the agent should currently use.
	 * 
	 * @param agent The agent.
	 * @return The behavior.
	 */
	@Override
	public ISteeringBehavior getSteering(OccAgent agent)
	{
		assert isInitialized();
		return d_steer;
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent)
	{
		return getCurrentGoalInstance(agent).getProgress(kb, agent);
	}

	/**
	 * Notifies the current goal and the steering behavior that the agent crossed a door.
	 */
	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue queue)
	{
		assert isInitialized();
		getCurrentGoalInstance(agent).doorCrossed(agent, queue);
		// The goal is notified before the steering behavior.
		d_steer.doorCrossed(time, agent, queue);
	}

	/**
	 * Starts the agent's current goal.
	 */
	@Override
	public void init(KB kb, OccAgent agent)
	{
		// A second init would replace a running goal and steering, so it is rejected.
		assert !isInitialized();
		initGoal(kb, agent, agent.getGoalIx(), false);
	}

	/**
	 * Checks to see if the agent has more tasks it does after the current task, to avoid issues
	 * with only shutting down occurrences when a "terminates" action is performed.
	 * 
	 * This is recomputed in {@link #updateState(KB, OccAgent)}
	 * 
	 * @param kb
	 * @param agent
	 * @return true if the agent has more "work" to do.
	 */
	@Override
	public boolean getHasMoreToDo(KB kb, OccAgent agent)
	{
		return d_moreToDo;
	}

	/**
	 * Updates the current seek area and whether the agent has more to do.
	 * 
	 * @param kb Reason data.
	 * @param agent Occurrence context.
	 */
	@Override
	protected void updateState(KB kb, OccAgent agent)
	{
		super.updateState(kb, agent);
		d_currSeekArea = IGoalAiCore.calcCurrentSeekArea(this, kb, agent, getCurrentGoalInstance(
				agent));
		d_moreToDo = testMoreToDo(kb, agent);
	}

	/**
	 * Checks to see if the agent has more tasks it does after the current task, to avoid issues
	 * with only shutting down occurrences when a "terminates" action is performed.
	 * 
	 * @param kb
	 * @param agent
	 * @return true if the agent has more "work" to do.
	 */
	private boolean testMoreToDo(KB kb, OccAgent agent)
	{
		Occupant occ = agent.getOcc();

		if(occ.behaviorStack.isEmpty()) // No behavior to execute? Then no more work
			return false;

		// Do we have something in the behavior that we haven't reached yet?
		BehaviorSim$BehaviorInProgress behavior = occ.behaviorStack.peek();

		// A goal index below the last index means this behavior still has a later goal.
		if(behavior.goalIndex < behavior.behavior.goals.size() - 1)
			return true;

		// Nothing left in our current goal?
		if(!getCurrentGoalInstance(agent).isSkippable(kb, agent)) // If we're not skippable, we might have more to do still
			return true;

		// Is an important attractor still scheduled?
		return d_attrState.testMoreToDo(kb, agent);
	}

	final void initGoalInst(KB kb, OccAgent agent, IGoalInstance goal, boolean wasInterrupted)
	{
		d_goalInst = goal;
		// The seek area is computed without a goal first. updateState below recomputes it with the
		// new goal instance.
		d_currSeekArea = IGoalAiCore.calcCurrentSeekArea(this, kb, agent, null); // Update current seek area
		// The old steering is shut down before the new one is generated. On the first init d_steer
		// is still null.
		if(d_steer != null) // Shut down any previous steering we had
			d_steer.done(kb, agent, wasInterrupted); // TBD: What do we do if goal resumption fails and we swap goals immediately?
		d_steer = goal.generateSteeringBehavior(kb, agent);
		updateState(kb, agent);
	}

	/**
	 * Initializes goal state.
	 * 
	 * @param kb Reason data.
	 * @param agent Occurrence context.
	 * @param goalIx Goal index to initialize
	 * @param isInterrupted If true, the previous goal was interrupted.
	 */
	private void initGoal(KB kb, OccAgent agent, int goalIx, boolean isInterrupted)
	{
		IGoalInstance newGoal = agent.getOcc().behaviorStack.peek().behavior.goals.get(goalIx).begin(kb, agent);
		initGoalInst(kb, agent, newGoal, isInterrupted);
	}

	/**
	 * Starts the next goal, and initializes any state relative to the new goal.
	 * 
	 * @param kb Reason context.
	 * @param agent Occurrence context.
	 * @param isInterrupted If true, the previous goal was interrupted.
	 */
	final void startNextGoal(KB kb, OccAgent agent, boolean isInterrupted)
	{
		startGoal(kb, agent, agent.getGoalIx() + 1, isInterrupted);
	}

	/**
	 * Unconditionally skips to a goal that is not currently executing. Starts the new goal, and
	 * initializes any state relative to the new goal.
	 * 
	 * @param kb Reason context.
	 * @param agent Occurrence context.
	 * @param goal Index of the goal to start.
	 * @param isInterrupted If true, the previous goal was interrupted.
	 */
	final void startGoal(KB kb, OccAgent agent, int goal, boolean isInterrupted)
	{
		// This must be read before initGoal replaces d_goalInst. Afterwards it would describe the
		// new goal.
		boolean wasAIEnd = d_goalInst != null ? !d_goalInst.wasImmediate() : false; // Did the AI call end?

		initGoal(kb, agent, goal, isInterrupted);
		agent.setGoalIx(goal, wasAIEnd);
	}

	/**
	 * Updates the current goal, steering behavior and attractor state for this tick.
	 */
	@Override
	public void update(Engine engine, KB kb, OccAgent agent)
	{
		assert isInitialized();

		// Seeking state is captured before the goal updates, so updateAttractor can detect a
		// switch between seeking and idle within this tick.
		boolean wasSeeking = this.isSeeking(kb, agent);
		Occupant occ = agent.getOcc();
		// The flag was set in preMove when the look-at supplier no longer reported its source as a
		// target.
		if(d_lookAtInvalid)
		{
			occ.lookAtSupplier = null;
			occ.lookAtSource = null;
		}

		Deque<BehaviorSim$BehaviorInProgress> behaviorStack = agent.getOcc().behaviorStack;
		IGoalInstance currGoal = getCurrentGoalInstance(agent);

		{
			ISeekArea newSeekArea = currGoal.update(kb, agent);
			if(newSeekArea != null)
			{
				// AI has requested a new seek area. Record entering it (updating existing seek area if it exists)
				recordSeekArea(kb, agent, newSeekArea);
				// updateState runs again so the seek area reflects the area just recorded.
				updateState(kb, agent); // TBD: Optimize so don't double update
			}
		}

		// If the goal has requested a new steering behavior, replace the old one now
		if(currGoal.needsNewSteeringBehavior(kb, agent))
		{
			// The old steering behavior is finished before it is replaced, and is not marked as
			// interrupted.
			if(d_steer != null)
				d_steer.done(kb, agent, false);
			d_steer = currGoal.generateSteeringBehavior(kb, agent);
		}

		if(currGoal.isReached(kb, agent))
		{
			ISeekArea newSeekArea = currGoal.end(kb, agent);
			if(newSeekArea != null) // Record leaving this seek area
				recordSeekArea(kb, agent, newSeekArea);
			d_attrState.goalReached(kb, agent);
			boolean shouldStart = true;

			// Update the manager for the current goal. (This will not start the next goal if termination occurs) 
			List<?> behaviorList = behaviorStack.peek().behavior.goals;
			// The goal index plus one at or past the goal count means the finished goal was the
			// last one of this behavior.
			if(agent.getGoalIx() + 1 >= behaviorList.size()) // If we cannot move to a new goal, we have to destroy this task's behavior
			{
				behaviorStack.pop(); // Pop the current behavior (we are done with it)

				if(currGoal.isAlwaysTerminal()) // If we don't want to return to the previous behavior, wipe the whole stack
					behaviorStack.clear(); // Wipe the stack if we terminate
				// Finished behaviors keep being popped, but never below the stack size recorded by
				// the active attractor. This keeps the interrupted behavior in place for
				// behaviorStackReduced.
				while(!behaviorStack.isEmpty() && behaviorStack.size() > d_attrState.getMinBehaviorStackSize() && agent.getGoalIx() + 1 >= behaviorStack.peek().behavior.size()) // If we have nothing left in the current behavior anymore, pop again
					behaviorStack.pop();

				if(behaviorStack.isEmpty()) // Is there no goal to replace us with?
				{
					agent.finish(kb); // Terminate
					shouldStart = false;
				}

				// Even when the stack was reduced, an attractor ending may restore the interrupted
				// goal itself, and then the next goal must not start.
				shouldStart &= d_attrState.behaviorStackReduced(kb, agent);
			}

			if(shouldStart)
				startNextGoal(kb, agent, false); // Transition to the next goal
		}
		
		updateState(kb, agent);

		// Finally, test for an attractor
		currGoal = getCurrentGoalInstance(agent); // Did behavior change?
		d_attrState.updateAttractor(kb, agent, currGoal, wasSeeking);
		d_currOccTarget = IGoalAiCore.calcOccTargetInUse(kb, agent, currGoal); // Update the current target

		agent.updateStats(kb, engine.getCurrentDt());
	}

	/**
	 * Processes AI logic prior to the simulator performing movement. This can be used to perform
	 * certain operations such as aborting seeking.
	 */
	@Override
	public void preMove(KB kb, OccAgent agent, double dt)
	{
		Occupant occ = agent.getOcc();
		// This is evaluated before the goal's own preMove. The result is acted on in the next
		// update().
		d_lookAtInvalid = occ.lookAtSupplier != null && !occ.lookAtSupplier.isTarget(kb, agent, occ.lookAtSource);

		getCurrentGoalInstance(agent).preMove(kb, agent, dt);
	}

	@Override
	public void processLost(KB kb, OccAgent agent)
	{
		getCurrentGoalInstance(agent).processLost(kb, agent);
	}

	/**
	 * Attractor schedules are used to keep track of when an attractor needs to be considered.
	 */
	static class AttrScheduleInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** The time this attractor was scheduled at. */
		public final double tScheduled;

		/** The time this attractor should be considered. */
		public final double tConsider;
		
		/**
		 * False if this was scheduled from an idle reaction time. Only important schedules count
		 * as more work to do.
		 */
		public final boolean important;
		
		/** Creates an attractor schedule */
		public AttrScheduleInfo(double tScheduled, double tConsider, boolean important)
		{
			this.tScheduled = tScheduled;
			this.tConsider = tConsider;
			this.important = important;
		}
	}

	/**
	 * Holds data about how many times an agent has been aware of a given potential attractor.
	 */
	static class AttractorDetection implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** Number of times aware of the target. */
		int count = 0;
		
		/** The total time the target has been continuously visible. */
		double time = 0;
		
		/** Is the attractor currently visible? */
		boolean aware = false;
	}

	/**
	 * The attractor state handles the attractor logic, since that is common to all AIs.
	 */
	static class AttractorState implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * This is a back-reference used to reach the core's goal, seek area and goal-start
		 * methods.
		 */
		final DefaultAiCore core;

		/**
		 * If there is a currently considered attractor, and what its preempted task cores were.
		 * Non-null if there's a currently considered attractor.
		 */
		private CurrAttractor d_currAttractor;

		/** Attractors that have already been picked; these are not considered again. */
		private final Set<AttractorSim> d_closedAttractors;

		/**
		 * Attractors scheduled for consideration, keyed by the time they should be considered.
		 */
		private final NavigableMap<Double, List<AttractorSim>> d_futureAttractor;
		/**
		 * Every key here must also appear in exactly one list of d_futureAttractor, under its
		 * tConsider.
		 */
		private final Map<AttractorSim, AttrScheduleInfo> d_futureAttractorInfo; // TODO: Combine with above

		/**
		 * Attractors already considered while seeking or idle, with the probability of influence they
		 * had when they were considered.
		 */
		private final Map<AttractorSim, Double> d_attractorMemSeek, d_attractorMemIdle;
		
		/** Map of data on when this agent has noticed the given attractor */
		private final Map<AttractorSim, AttractorDetection> d_detection;

		/**
		 * Create a new attractor state for a core.
		 * 
		 * @param core The core.
		 */
		AttractorState(DefaultAiCore core)
		{
			this.core = core;
			// Attractors are tracked by identity, so distinct instances that compare equal are
			// kept apart.
			d_closedAttractors = new IdentityHashSet();
			d_futureAttractor = new TreeMap<>();
			d_futureAttractorInfo = new IdentityHashMap<>();
			d_attractorMemSeek = new LinkedIdentityHashMap();
			d_attractorMemIdle = new LinkedIdentityHashMap();
			d_detection = new LinkedIdentityHashMap();
			d_currAttractor = null;
		}

		/** The exact instance of the attractor currently in use, if any. */
		public Optional<AttractorSim> getAttractorInUse(KB kb, OccAgent agent)
		{
			return d_currAttractor != null ? Optional.ofNullable(d_currAttractor.attractor) : Optional.empty();
		}

		/**
		 * Executed when the currently running goal is reached.
		 * 
		 * @param kb Reason data.
		 * @param agent Occurrence context.
		 */
		public void goalReached(KB kb, OccAgent agent)
		{
			// Memory is only cleared when no attractor is active.
			if(d_currAttractor == null)
				clearOldAttractors(kb, agent, true);
		}

		/**
		 * Clears out old attractors from the attractor memory that are no longer in the KB.
		 * 
		 * @param kb The context.
		 * @param agent Occurrence context.
		 * @param updateWorld If true, also forget global attractors.
		 */
		public void clearOldAttractors(KB kb, OccAgent agent, boolean updateWorld)
		{
			Occupant occ = agent.getOcc();
			
			// Refresh an attractor map
			BiConsumer<Map<AttractorSim, Double>, Boolean> refreshMap = (map, isIdle) -> {
				map.entrySet().removeIf(e -> {
					AttractorSim t = e.getKey();
					if(!kb.isAttractorActive(t))
						return true;
					
					// Drop the entry if its probability of influence changed since it was recorded.
					double p = t.getProbabilityOfInfluence(occ, isIdle);
					// Any change in probability, even a tiny one, drops the entry. Remembered
					// attractors are excluded from the search, so dropping one lets it be found
					// again and re-rolled.
					return e.getValue() != p;
				});
			};
			
			// Update standard memory
			refreshMap.accept(d_attractorMemIdle, true);
			refreshMap.accept(d_attractorMemSeek, false);
			
			// A predicate that tests to see if an attractor does not like to be in our "cache" if we cannot see it.
			Predicate<AttractorSim> pForceNonVis = t -> {
				return t.forceConsiderationIfOccBecomesUnaware && !t.isVisible(kb, occ);
			};
			
			// Update our idle attractor, and try to remove any seek attractors when idle removes one (to avoid pointer dupes if both became visible)
			Iterator<AttractorSim> itrIdleMem = d_attractorMemIdle.keySet().iterator();
			while(itrIdleMem.hasNext())
			{
				AttractorSim t = itrIdleMem.next();
				if(pForceNonVis.test(t))
				{
					itrIdleMem.remove();
					d_attractorMemSeek.remove(t);
				}
			}
			d_attractorMemSeek.keySet().removeIf(pForceNonVis); // Now clear out remaining attractors
			
			// Clear out unused attractors in detection
			d_detection.keySet().removeIf(a -> !kb.isAttractorActive(a));

			// Remove all global attractors from the attractor memory
			if(updateWorld)
			{
				d_attractorMemSeek.keySet().removeAll(kb.getGlobalAttractors());
				d_attractorMemIdle.keySet().removeAll(kb.getGlobalAttractors());
			}
		}

		/**
		 * Tests to see if this occurrence has become aware about an attractor, or if it has become
		 * distracted by an attractor.
		 * 
		 * @param kb Reason data.
		 * @param a Occurrence context.
		 * @param goal Current (old) goal that the occurrence is executing
		 * @param wasSeeking If true, the occurrence was seeking before this update.
		 */
		public void updateAttractor(KB kb, OccAgent a, IGoalInstance goal, boolean wasSeeking)
		{
			// Remove any attractors that are no longer in the KB
			clearOldAttractors(kb, a, false);

			// Do after calculating the seek position and other duties (e.g. new entity, etc.). This is
			// especially important after assigning a new seek target to avoid an extra tick of seek
			// behavior. TODO: Could this have any negative side effects?
			if((d_currAttractor == null || d_currAttractor.attractor.rank < Integer.MAX_VALUE) && goal.canInterrupt(kb, a))
			{
				Occupant occ = a.getOcc();
				
				// Did we just transition states? If so, remove seek or idle attractors from the other state
				// that are no longer relevant TODO: Sort of sucks that an agent could be completely off-target from the last time it went idle, why is this an issue?
				boolean isSeek = core.isSeeking(kb, a);
				if(isSeek != wasSeeking)
					updateAttractorStateChange(kb, a, isSeek);

				// We now consider all attractors in our map. We won't see the attractors we know about.
				Set<AttractorSim> closed = isSeek ? d_attractorMemSeek.keySet() : d_attractorMemIdle.keySet();
				// Only attractors of strictly higher rank than the active attractor can be found.
				// With no active attractor, every rank passes.
				Predicate<AttractorSim> pHigherRank = d_currAttractor != null ? a2 -> a2.rank > d_currAttractor.attractor.rank : s -> true;
				Collection<AttractorSim> future =
					updateDetection(kb, a, kb.findPotentialAttractors(occ,
						!isSeek,
						Predicates.and(
							pHigherRank, // Anything of lower rank than our current attractor does not matter
							// TODO: Range
							Filters.reject(d_closedAttractors),
							Filters.reject(d_futureAttractorInfo.keySet()),
							Filters.reject(closed))));

				if(!future.isEmpty())
					scheduleAttractorReactionTimes(kb, a, future, isSeek);
				AttractorSim t2 = pickAttractor(kb, a, isSeek);
				if(t2 != null)
				{
					// Closed attractors are rejected by every later search, so an attractor is
					// picked at most once. Detection for it and its root is dropped so any
					// counting starts over.
					d_closedAttractors.add(t2);
					d_detection.remove(t2); // Clear its detection since we've become aware of it
					d_detection.remove(t2.rootAttractor);

					// Suspend current behavior
					Pair<ISeekArea, Serializable> r = goal.interrupt(kb, a); // Suspend current behavior

					// Record leaving the current seek area prior to preempting the current behavior.
					// If the agent has a seek area of its own that it wants recorded, that will get priority.
					if(r.v1 != null)
						core.recordSeekArea(kb, a, r.v1);
					
					// Push the attractor's behavior onto the behavior stack and start its first goal.
					Deque<BehaviorSim$BehaviorInProgress> behaviorStack = a.getOcc().behaviorStack;

					// Set up a pointer to this state
					d_currAttractor = new CurrAttractor(d_currAttractor, t2,
						behaviorStack.size(),
						goal,
						r.v2,
						r.v1 != null ? r.v1 : core.d_currSeekArea); // TODO: We might want to use the current goal's seek area since we abandoned the other one?
					// The goal index is -1 so that startNextGoal, which adds one to the goal
					// index, starts goal 0 of the attractor's behavior.
					behaviorStack.push(new BehaviorSim$BehaviorInProgress(t2.behavior, -1)); // TODO: Allow return position to be sourced from something else
					core.startNextGoal(kb, a, true); // TODO: Allow attractor to specify the task instead of being the first task
				}
			}
		}

		/**
		 * Updates the state of attractor detection. Attractors that the agent has become continuously
		 * aware of will be considered.
		 * 
		 * @param kb Agent.
		 * @param agent Occurrence.
		 * @param possible Possible attractors to update detection for.
		 * @return The attractors the agent should consider.
		 */
		private Collection<AttractorSim> updateDetection(KB kb, OccAgent agent, Set<AttractorSim> possible)
		{
			// An attractor should always be considered detected without counting anything if it only
			// triggers on the first time the occurrence becomes aware about it.
			// TODO: Attractors that do not forcibly put the occurance into seeking/idle state probably shouldn't use reaction time
			// TODO: Or should they? Forget about the high level logic, they can already do weird things
			Predicate<AttractorSim> pImmediateAware = a -> a.minAwarenessCount == 1 && a.minAwarenessTime == 0;
			
			// Roots of the instances that do not become aware immediately
			Set<AttractorSim> instRoots = possible.stream()
				.filter(AttractorSim::isInstance)
				.filter(pImmediateAware.negate())
				.map(a -> a.rootAttractor)
				.collect(Collectors.toCollection(LinkedIdentityHashSet::new));
			
			// Phase 1: Update awareness, if we're not visible, then we're not aware.
			for(Map.Entry<AttractorSim, AttractorDetection> e : d_detection.entrySet())
			{
				// Update the state of an attractor if it's a template (for detecting "any" states), or it is in our list of known attractors.
				// A template stays aware while it's the root of instances that are in the list.
				if(e.getKey().isTemplate())
				{
					if(!instRoots.contains(e.getKey()))
						e.getValue().aware = false;
				}
				else if(!possible.contains(e.getKey()))
					e.getValue().aware = false;
			}
			
			// Phase 2: Update counts for awareness, making us "aware" immediately
			for(AttractorSim a : possible)
			{
				// Immediate awareness is pre-cull

				if(pImmediateAware.test(a))
					continue;
				
				// Consider a detection instance for this attractor. Since it's in our list of candidates, we're guaranteed it's in range and visible
				AttractorDetection ad = d_detection.computeIfAbsent(a, k -> new AttractorDetection());
				
				// If we weren't aware previously, bump the count for this sensing action
				if(!ad.aware)
				{
					// The count grows once per awareness event, not once per tick.
					++ad.count;
					ad.aware = true;
					
					// If we are an instance, then update our "pattern" root to include the detection event
					if(a.isInstance())
					{
						assert a.rootAttractor != a;
						// Each new sighting of an instance also counts toward its root. For
						// example, two instances first seen in one tick give the root a count of
						// 2.
						d_detection.computeIfAbsent(a.rootAttractor, k -> new AttractorDetection()).count++;
					}
				}
				else // Already aware, bump continuous awareness time instead
					ad.time += kb.getDt();
			}
			
			// Update awareness of the instance roots; their counts were already bumped by their instances.
			for(AttractorSim a : instRoots)
			{
				if(pImmediateAware.test(a))
					continue;
				
				AttractorDetection ad = d_detection.computeIfAbsent(a, k -> new AttractorDetection());
				
				// Roots only toggle awareness here. Their counts were already raised by their
				// instances above.
				if(!ad.aware)
					ad.aware = true;
				else // We're already aware, bump awareness time instead
					ad.time += kb.getDt();
			}
			
			// Stage 3: Filter out the list of attractors that haven't been aware long enough (or not often enough)
			Predicate<AttractorSim> pAware = t -> {
				// Every attractor tested here got a detection entry above, either as a candidate
				// or as a root.
				AttractorDetection ad = d_detection.get(t);
				// Example with minAwarenessCount 2, minAwarenessTime 0.5 and dt 0.1: two separate
				// sightings are needed, plus five further aware ticks adding 0.5. The 1e-6
				// tolerance absorbs rounding in the summed dt.
				return ad.count >= t.minAwarenessCount && theUtil.ge(ad.time, t.minAwarenessTime, 1e-6);
			};
			
			Collection<AttractorSim> detected = theUtil.filter(possible,
				pImmediateAware.or(pAware).or(a -> a.isInstance() && pAware.test(a.rootAttractor)));
			
			return detected;
		}

		/**
		 * Updates the list of idling attractors and seeking attractors for a state change.
		 * 
		 * TODO: Try and not hit the KB
		 * 
		 * @param kb Reason data.
		 * @param a Occurrence context.
		 * @param isSeeking If true, the occurence has just started seeking.
		 */
		private void updateAttractorStateChange(KB kb, OccAgent a, boolean isSeeking)
		{
			// TODO: Map cull
			Occupant o = a.getOcc();
			
			// Copies entries of the old state's memory into the new one where the probability did not increase
			BiConsumer<Map<AttractorSim, Double>, Map<AttractorSim, Double>> cull =
				(old, new_) ->
				{
					for(Iterator<Map.Entry<AttractorSim, Double>> itr = old.entrySet().iterator(); itr.hasNext();)
					{
						// Get the probability. If it's changed because the occurrence has become unaware,
						// it's now some lower value. Keep the lower value since we can assume the probability
						// handles that logic.
						Map.Entry<AttractorSim, Double> e = itr.next();
						// The probability is taken for the new state; isSeeking true asks for the
						// non-idle probability.
						double p = e.getKey().getProbabilityOfInfluence(o, !isSeeking);
						// An entry is copied only if the probability did not rise, and the new,
						// lower value overwrites the target memory. The old memory is left
						// unchanged.
						if(p <= e.getValue())
						{
							new_.put(e.getKey(), p);
						}
					}
				};
				
			if(isSeeking)
				cull.accept(d_attractorMemIdle, d_attractorMemSeek);
			else
				cull.accept(d_attractorMemSeek, d_attractorMemIdle);
		}

		/** Apply a reaction time to a variable number of future attractors */
		private void scheduleAttractorReactionTimes(KB kb, OccAgent agent, Collection<AttractorSim> futureAttractors, boolean isSeeking)
		{
			// Generate an "inner" random for seed use, allowing us to generate certain values based on num attractors
			// Reaction times will mutate based on the number of attractors from time to time, but that's okay.
			Random randOuter = kb.getTimeBasedRandom(agent.getOcc(), 217151353641L);
			
			// Helper to consider an attractor at a given time with a given importance.
			TriConsumer<AttractorSim, Double, Boolean> tConsiderA = (t, tReact, isImportant) ->
			{
				// Update schedule. Keep the earlier of the existing and the new consideration time.
				AttrScheduleInfo prevSched = d_futureAttractorInfo.get(t);
				if(prevSched != null)
				{
					// The earlier consideration time wins. A later time for an already scheduled
					// attractor is ignored.
					if(prevSched.tConsider <= tReact)
						return;
					
					// The attractor is moved out of its old bucket. An emptied bucket is dropped
					// so firstKey() always names a time with pending attractors.
					List<AttractorSim> prevBucket = d_futureAttractor.get(prevSched.tConsider);
					prevBucket.remove(t);
					if(prevBucket.isEmpty())
						d_futureAttractor.remove(prevSched.tConsider);
				}
				
				// Add a future scheduled time for this agent.
				d_futureAttractor.computeIfAbsent(tReact, k -> new ArrayList<>(2)).add(t);
					
				// tScheduled is the current time. pickAttractor treats an exact match as scheduled
				// in the same tick.
				AttrScheduleInfo asi = new AttrScheduleInfo(kb.getCurrentSimTime(), tReact, isImportant);
				d_futureAttractorInfo.put(t, asi);
			};
			
			// Remaining idle time, computed at most once for all attractors.
			CachedValue<Double> cIdleTime = new CachedValue<>();
			Supplier<Double> calcRemainingIdle = () -> {
				IdleInfo idleTime = core.getCurrentGoalInstance(agent).getIdleInfo(kb, agent);
				// Try to get an end time from the goal, but if it doesn't care, we can assume some default seek behavior from the global data
				double idleEndTime = idleTime != null ? idleTime.idleEndTime : Double.POSITIVE_INFINITY;
				// An infinite or missing idle end falls back to attr_default_idle_time from now.
				if(Double.isInfinite(idleEndTime))
					idleEndTime = kb.getCurrentSimTime() + kb.getParams().attr_default_idle_time;
				double remainingIdle = idleEndTime - kb.getCurrentSimTime();
				return remainingIdle;
			};

			for(AttractorSim t : futureAttractors)
			{
				double tReact = t.reactTime.getEventTime(kb, randOuter);
				boolean important = true;
				if(Double.isNaN(tReact)) // NaN = reaction time on idle, which ends whenever the AI says it does
				{
					if(!isSeeking) // Attractors that become aware while idling are considered at some point during the remaining idle time.
					{
						double remainingIdle = cIdleTime.unsafeGet(calcRemainingIdle);

						// No idle time left? Then skip this attractor.
						if(remainingIdle == 0)
							continue;

						// Set the reaction time to some point in the remaining idle time.
						tReact = kb.getCurrentSimTime() + randOuter.nextDouble() * remainingIdle; // TODO: Allow AI to choose if it wants tighter constants around its "final" idle time? Maybe allow certain types of distributions
						important = false;
					}
					else
					{
						// TODO: How to allow AI to delay sensing while seeking? maybe with Info struct
						tReact = 0; // No reaction time involved
					}
				}
				else
				{
					// Explicit reaction times earlier than now are dropped rather than scheduled.
					if(tReact < kb.getCurrentSimTime()) // Ignore reaction times that are already in the past.
						continue;
				}
				tConsiderA.accept(t, tReact, important);
			}
		}

		/**
		 * Picks an attractor to consider.
		 * 
		 * If this agent has become aware of an attractor, it should be preempted by the new one. This method
		 * expects the new storage policy to be that the attractors will be unique in the collection.
		 * 
		 * @param kb Reason data.
		 * @param o Occurrence context.
		 * @param isSeeking If true, we're currently seeking.
		 * @return The selected attractor instance, or null if none.
		 */
		private AttractorSim pickAttractor(KB kb, OccAgent o, boolean isSeeking)
		{
			// Nothing to consider? Don't consider anything
			if(d_futureAttractor.isEmpty())
				return null;

			Occupant occ = o.getOcc();

			boolean inf = false;

			// Consider using a random number generator from the world data
			Random rand = kb.getTimeBasedRandom(occ, 7913634181690L);

			List<AttractorSim> consider = new ArrayList<>();
			Map<AttractorSim, Double> attractorMem = isSeeking ? d_attractorMemSeek : d_attractorMemIdle;

			// Loop over all futures whose consideration time has come
			while(!d_futureAttractor.isEmpty() && theUtil.ge(kb.getCurrentSimTime(), d_futureAttractor.firstKey(), 1e-6))
			{
				Map.Entry<Double, List<AttractorSim>> e = d_futureAttractor.pollFirstEntry();

				// Consider each attractor in order they came, and compare them as they're being added to the list.
				for(AttractorSim t : e.getValue())
				{
					AttrScheduleInfo asi = d_futureAttractorInfo.remove(t);
					assert asi != null;

					// Attractors scheduled before this tick are only considered if they are still visible
					// or force consideration when the occupant becomes unaware.
					if(asi.tScheduled == kb.getCurrentSimTime() || t.forceConsiderationIfOccBecomesUnaware  || t.isVisible(kb, occ))
					{
						// FIXME: What happens if the probabilities don't match, such as if the object changes?
						// Also note we query even if they're idling to simulate AI behavior with incomplete or inaccurate information
						double influence = t.getProbabilityOfInfluence(occ, !isSeeking);

						// Remember the probability this attractor had when it was considered
						attractorMem.put(t, influence);

						// If our current attractor has a higher rank than us, we cannot be influenced.
						if((d_currAttractor == null || d_currAttractor.attractor.rank < t.rank) && rand.nextDouble() < influence)
						{
							consider.add(t);
						}
					}
				}
			}

			if(consider.isEmpty())
				inf = false;
			else if(consider.size() == 1)
				inf = true;
			else
			{
				// Choose a random element from the list, choosing values with a duplicate rank
				Collections.sort(consider, (t1, t2) -> -Integer.compare(t1.rank, t2.rank));
				int hiRank = consider.get(0).rank, ix = 1;;
				while(ix < consider.size() && consider.get(ix).rank == hiRank)
					++ix;
				return consider.get(rand.nextInt(ix));
			}

			if(inf)
				return consider.get(0);
			else
				return null;
		}

		public int getMinBehaviorStackSize()
		{
			// With no active attractor, Integer.MIN_VALUE makes the stack-size limit in update()
			// always satisfied.
			return d_currAttractor == null ? Integer.MIN_VALUE : d_currAttractor.stackSize;
		}

		/**
		 * Called after the occurence's behavior stack has been reduced due to reaching the end of a
		 * behavior.
		 * 
		 * @param kb Reason data.
		 * @param agent Occurrence context.
		 * @return True if the caller should start the next goal; false if an interrupted goal was
		 *         restored.
		 */
		public boolean behaviorStackReduced(KB kb, OccAgent agent)
		{
			// If we recorded a behavior stack size, we are interested in what state our behavior was
			CurrAttractor currTApre = d_currAttractor; // Pre-advance
			Deque<BehaviorSim$BehaviorInProgress> behaviorStack = agent.getOcc().behaviorStack;
			// A size other than the recorded one means a nested behavior finished, not the
			// attractor's own. The caller then just advances to the next goal.
			if(currTApre == null || behaviorStack.size() != currTApre.stackSize)
				return true;

			CurrAttractor currTA = currTApre;

			// Unwind parent attractors that don't require completion, popping their behaviors.
			// TODO: Recommend a way to return to this attractor or to termiante early, especially
			// in cases involving scripted entities. It would suck for the AI to get "stuck" targeting other
			// people and then be unable to do anything.
			// TODO: Max "stuck attractor" timer. Should be at least as long as longest possible attractor.
			// Minimum time is simple container, otherwise might be complex
			while(currTA.parent != null)
			{
				AttractorSim cta = currTA.parent.attractor;
				if(cta.requiresCompletion)
					break;
				currTA = currTA.parent;
				// Pop off the stack until the task we want to start has become the top of the stack
				while(behaviorStack.size() > currTA.stackSize)
					behaviorStack.pop();
			}

			{
				Consumer<CurrAttractor> recordOldSeekArea = t -> {
					if(t.prevSeekArea != null)
						core.recordSeekArea(kb, agent, t.prevSeekArea);
				};

				// If there was a goal interrupted, and it indicates that it can resume, then restore it.
				// Otherwise, we prepare to restart.
				if(currTA.goalResumePacket != null && currTA.interruptedGoal.resume(kb, agent, currTA.goalResumePacket))
				{
					// If the goal can resume, setup the new instance TODO: Do this better for better init params
					recordOldSeekArea.accept(currTA);
					core.initGoalInst(kb, agent, currTA.interruptedGoal, false);
				}
				else
				{
					// Start the interrupted goal again
					recordOldSeekArea.accept(currTA);
					core.startGoal(kb, agent, agent.getGoalIx(), false);
				}
			}

			// The attractor chain drops to the parent of the last entry unwound. Returning false
			// stops the caller from also starting the next goal.
			d_currAttractor = currTA.parent;
			return false;
		}
		
		/**
		 * Checks whether any important attractor is still scheduled for consideration.
		 * 
		 * @param kb
		 * @param agent
		 * @return true if the agent has more "reactionary" behavior to perform.
		 */
		public boolean testMoreToDo(KB kb, OccAgent agent)
		{
			// Schedules made from idle reaction time are not important and do not count as more to
			// do.
			return d_futureAttractorInfo.values().stream().anyMatch(asi -> asi.important);
		}
	}

	/**
	 * Stores the current attractor and its return position info
	 */
	static class CurrAttractor implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/** The parent attractor; used if more than one attractor has been switched to. */
		public final CurrAttractor parent;

		/** The attractor that was used */
		public final AttractorSim attractor;

		/** The stack size at the time of the attractor's usage */
		public final int stackSize;

		/**
		 * The goal that was interrupted. This goal will normally be reused if no other attractor has
		 * interrupted behavior.
		 */
		public final IGoalInstance interruptedGoal;

		/** Goal resumption packet, if this goal can be resumed. */
		public final Object goalResumePacket;

		/** Seek area to record again when returning from the attractor */
		public final ISeekArea prevSeekArea;

		/** Creates a currrent attractor */
		public CurrAttractor(CurrAttractor parent,
			AttractorSim attractor,
			int stackSize,
			IGoalInstance interruptedGoal,
			Object goalResumePacket,
			ISeekArea prevSeekArea)
		{
			this.parent = parent;
			this.attractor = attractor;
			this.stackSize = stackSize;
			this.interruptedGoal = interruptedGoal;
			this.goalResumePacket = goalResumePacket;
			this.prevSeekArea = prevSeekArea;
		}
	}
}
