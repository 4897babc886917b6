/*
 * Drives one occupant through a QMetaQueue, idling until the process time fixed at construction,
 * then asking the queue for a ProcessOption and registering with that option's parent queue. The
 * state moves from NO_PATH_CHOSEN to QUEUE_CHOSEN when a non-temporary option is chosen, to FAILED
 * when the queue returns no option, and from QUEUE_CHOSEN to REACHED once the parent queue reports
 * the occupant ready. While queued, steering walks to the occupant's spot given by the parent
 * queue, and update reports the previous spot as a seek area whenever that spot moves. Idle,
 * interrupt and progress answers come from the parent queue of the current choice.
 */
package inferno.data2.ai;

import static inferno.data2.ai.QueueGoal$Instance$State.*;

import inferno.data2.QMetaQueue;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.Wander;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate$QueueSizes;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.Serializable;
import java.util.function.Supplier;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class QueueGoal$Instance implements ISeekGoalInstance {
	private static final long serialVersionUID = 1L;

	private final QueueGoal d_queueGoal;

	// - Data............................

	private QueueGoal$Instance$State d_state = NO_PATH_CHOSEN;
	/**
	 * Current queue option; null before the first successful choice and after a failure, and also
	 * set, without leaving NO_PATH_CHOSEN, for a temporary option.
	 */
	private QMetaQueue.ProcessOption d_choice;
	/**
	 * Expected end of the wait: the sim time of choosing plus the option's waitTime, e.g. chosen
	 * at 30 with waitTime 12 gives 42, reported as the idle end time.
	 */
	private double d_estEndTime;
	/** Time at which the occupant starts processing (from QMetaQueue::getProcessTime). */
	private double d_processTime;

	// - Stall detection.................

	private TriPoint d_currSpot;
	/**
	 * Transient, so it is not kept across serialization; getProgress recomputes it on each call.
	 */
	private transient IProgressNote d_progress;

	// - Constructor..................................................................................

	public QueueGoal$Instance(QueueGoal queueGoal, OccAgent agent, KB kb) {
		d_queueGoal = queueGoal;
		d_state = NO_PATH_CHOSEN;
		// The start time is computed once here; no choice is attempted until the sim clock reaches
		// it.
		d_processTime = d_queueGoal.qSrc.getProcessTime(kb, agent);
	}

	// ...............................................................................................

	private void choosePath(KB kb, OccAgent agent) {
		// Three outcomes: no option marks the goal FAILED, an option without chosenQ changes
		// nothing so the choice is retried on a later call, and otherwise the option is stored and
		// the occupant registered with its parent queue.
		QMetaQueue.ProcessOption choice = d_queueGoal.qSrc.processOccupant(kb, agent);
		if (choice == null) {
			d_state = FAILED;
			d_choice = null;
			return;
		}
		else if (choice.chosenQ == null)
			return;

		d_choice = choice;
		d_estEndTime = kb.getCurrentSimTime() + d_choice.waitTime;

		d_choice.parentQ.addUnprocessedOccupant(agent, choice);
		// A temporary option leaves the state at NO_PATH_CHOSEN, so the next steering generation
		// chooses again.
		if ( ! choice.temporary)
			d_state = QUEUE_CHOSEN;
	}

	// ...............................................................................................

	@Override
	public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent) {
		switch (d_state) {
			case NO_PATH_CHOSEN:
				return UNKNOWN_IDLE_STATUS;

			case QUEUE_CHOSEN:
				// Only a queued occupant with no spot, or one the queue marks idling, gives a
				// known end time.
				if (isIdlingInQueue(kb, agent))
					return new IGoalInstance.IdleInfo(d_estEndTime);
				else
					return null;

			case FAILED:
				return UNKNOWN_IDLE_STATUS;

			case REACHED:
				return null;
		}
		assert false;
		return null;
	}

	@Override
	public boolean canInterrupt(KB kb, OccAgent agent) {
		// With no choice or no parent queue there is nothing to leave, so interruption is refused;
		// otherwise the parent queue decides.
		if (d_choice == null || d_choice.parentQ == null)
			return false;
		else
			return d_choice.parentQ.canInterruptOccupant(agent);
	}

	/**
	 * d_choice is dereferenced without a check; canInterrupt returns true only when it and its
	 * parent queue are non-null.
	 */
	@Override
	public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent) {
		// Unregister with current queue...
		d_choice.parentQ.markRemoveOccupant(agent);

		return ISeekGoalInstance.super.interrupt(kb, agent);
	}

	@Override
	public ISeekGoal getGoal() {
		return d_queueGoal;
	}

	// - Behavior methods.......................................................................................................

	@Override
	public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
		switch (d_state) {
			case NO_PATH_CHOSEN:
				// Before the process time nothing changes; once it passes, a new behavior is
				// requested so that generateSteeringBehavior can make the choice.
				return isTimeToChoose(kb);

			case QUEUE_CHOSEN:
				return d_choice.parentQ.shouldOccupantUpdateSteering(agent, d_choice.leader);

			default:
				return false;
		}
	}

	private boolean isTimeToChoose(KB kb) {
		// Compares with a 1e-06 tolerance so floating-point noise in the clock does not push the
		// choice back a step.
		return theUtil.ge(kb.getCurrentSimTime(), d_processTime, 1e-06);
	}

	@Override
	public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
		// Created only on demand; the idle steer wanders around the agent's current location.
		Supplier<ISteeringBehavior> idler = () -> SteerUtil.newIdleSteer(
			kb, agent, IdleParams.DEFAULT,
			() -> new Wander(),
			() -> new Pair<>(agent.getLoc(), null));

		// The queue choice is made here, as part of generating steering, not in
		// needsNewSteeringBehavior.
		if (d_state == NO_PATH_CHOSEN && isTimeToChoose(kb))
			choosePath(kb, agent);

		// Every state except QUEUE_CHOSEN idles in place, including REACHED, FAILED and a
		// temporary choice.
		if (d_state != QUEUE_CHOSEN)
			return idler.get();

		TriPoint targ = d_choice.parentQ.getOccupantTriPoint(agent, d_choice.leader);
		if (isIdlingInQueue(kb, agent, targ))
			return idler.get();

		// Otherwise the agent walks to its queue spot with a LocallyQuickest planner.
		IPathPlanner planner = new LocallyQuickest(agent, new LocalTimeEstimate$QueueSizes(), new PointTarget(targ));
		return SteerUtil.newSeekSteer(kb, agent, planner);
	}

	private boolean isIdlingInQueue(KB kb, OccAgent agent) {
		TriPoint targ = d_choice.parentQ.getOccupantTriPoint(agent, d_choice.leader);
		return isIdlingInQueue(kb, agent, targ);
	}

	private boolean isIdlingInQueue(KB kb, OccAgent agent, TriPoint targ) {
		// Callers reach this only in QUEUE_CHOSEN, so d_choice is non-null here.
		return (targ == null || d_choice.parentQ.isOccupantIdling(agent));
	}

	@Override
	public ISeekArea end(KB kb, OccAgent agent) {
		return getSeekArea(kb, agent);
	}

	@Override
	public boolean isReached(KB kb, OccAgent agent) {
		// This is the only transition to REACHED; FAILED is not terminal, so a failed goal never
		// reports itself reached.
		if (d_state == QUEUE_CHOSEN && d_choice.parentQ.getOccupantReady(agent, true))
			d_state = REACHED;
		return d_state.terminal;
	}

	@Override
	public void doorCrossed(OccAgent agent, DoorQueue dq) { }

	@Override
	public ISeekArea getSeekArea(KB kb, OccAgent agent) {
		switch (d_state) {
			case QUEUE_CHOSEN:
				// Prefers the last steering destination the queue knows for the occupant, falling
				// back to the agent's current area when there is none.
				TriPoint targ = d_choice.parentQ.getLastKnownSteeringDest(agent, d_choice.leader);
				return (targ != null) ? toArea(targ) : IGoalInstance.getCurrentAreaAsPoint(kb, agent);

			default:
				return IGoalInstance.getCurrentAreaAsPoint(kb, agent);
		}
	}
	
	private static ISeekArea toArea(TriPoint tp) {
		// Point area with a 0.2 tolerance fraction and zero delay.
		final double tolerancePct = 0.2;
		final int delay = 0;
		return new PointSeekArea(tp, tolerancePct, delay);
	}

	@Override
	public ISeekArea update(KB kb, OccAgent agent) {
		// Returns the previous spot as an area only when the spot moved by more than 1e-06; the
		// first call only records it, so spots A, A, B give null, null, then the area at A.
		if (d_state != QUEUE_CHOSEN)
			return null;

		assert d_choice != null;
		TriPoint newLoc = d_choice.parentQ.getOccupantTriPoint(agent, d_choice.leader);

		ISeekArea area = null;
		if (d_currSpot != null && !d_currSpot.tolEquals(newLoc, 1e-06))
			area = toArea(d_currSpot);
		d_currSpot = newLoc;
		return area;
	}

	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent) {
		switch (d_state) {
			case QUEUE_CHOSEN:
				// While queued, progress is the queue's own check; FAILED counts as not
				// progressing, every other state as progressing.
				d_progress = d_choice.parentQ.checkProgress();
				break;

			case FAILED:
				d_progress = IProgressNote.NOT_PROGRESSING;
				break;

			default:
				d_progress = IProgressNote.PROGRESSING;
				break;
		}
		return d_progress;
	}

}
