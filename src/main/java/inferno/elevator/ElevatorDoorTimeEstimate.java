/*
 * Estimates, for an occupant agent, when an elevator's doors will be open at one level. The
 * estimate is keyed to the level the elevator reports as lower for the given one. getStatus tells
 * from the elevator's state whether that moment is past or still to come. getTime computes it per
 * state: a READY elevator counts from the level's first-available time, an AT_FLOOR one from the
 * end of its current discharge, and a MOVING one from its release at the target level plus onward
 * travel.
 */
package inferno.elevator;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

public class ElevatorDoorTimeEstimate implements ITimeEstimate, Serializable {

	private static final long 	serialVersionUID	= 1L;

	private final ElevatorLevel d_level;

	public ElevatorDoorTimeEstimate(final ElevatorLevel level) {
		this.d_level = level.getElevator().getLowerLevelFor(level);
	}

	@Override
	public boolean isPhysicallyClosed() {
		// Always reports the doors as physically closed.
		return true;
	}

	@Override
	public ITimeEstimate$Status getStatus(final KB kb, final OccAgent agent) {
		final Elevator elevator = d_level.getElevator();
		switch( elevator.getState() ){
			case READY: {
				return ITimeEstimate$Status.FUTURE_KNOWN;
			}
			case AT_FLOOR: {
				// Doors stand open at the elevator's current level, so that moment is already
				// past.
				if( elevator.getCurrentLevel() == d_level ){
					return ITimeEstimate$Status.PAST;
				} else {
					return ITimeEstimate$Status.FUTURE_KNOWN;
				}
			}
			case MOVING_TO_FLOOR: {
				return ITimeEstimate$Status.FUTURE_KNOWN;
			}
			default: {
				assert false;
				return ITimeEstimate$Status.PAST;
			}
		}
	}

	@Override
	public double getTime(final KB kb, final OccAgent agent, final DoubleSupplier dischargeTime) {
		final Elevator elevator 		= d_level.getElevator();
		// Evaluated lazily; true when the agent's current node belongs to a level of this same
		// elevator.
		final BooleanSupplier agentInElevator = () ->
		agent.getOcc().curNode.getElevatorLevel() != null
		&&
		agent.getOcc().curNode.getElevatorLevel().getElevator() == elevator;
		final double currentSimTime	= kb.getCurrentSimTime();
		switch( elevator.getState() ){
			case READY: {
				// Doors cannot open before now or before the level is first available; a disabled
				// level has an infinite first-available time, which makes the estimate infinite.
				final double openDoorTime = Math.max( currentSimTime, d_level.tFirstAvailable );
				if( elevator.getCurrentLevel() == d_level ){
					return openDoorTime + d_level.openTime;
				} else {
					// Otherwise the full close, travel and open time from the current level is
					// added.
					return openDoorTime + elevator.getCurrentLevel().getTravelTimeTot( d_level );
				}
			}
			case AT_FLOOR: {
				assert elevator.getCurrentLevel() != d_level : "Elevator doors should already be open at the active level";
				/* Accounts for the case where the agent is asking after being "deposited" on the current floor */
				if( elevator.getCurrentLevel() == d_level ){
					// Negative infinity signals that the doors are already open here.
					return Double.NEGATIVE_INFINITY;
				}

				final DoubleSupplier occDischargeTime = 
						dischargeTime != null && agentInElevator.getAsBoolean() ? dischargeTime : null;
				final double dischargeEndTime = getDischargeEndTime( kb, elevator, occDischargeTime );
				return Math.max( dischargeEndTime, d_level.tFirstAvailable ) +
						elevator.getCurrentLevel().getTravelTimeTot( d_level );
			}
			case MOVING_TO_FLOOR: {
				if( elevator.getTargetLevel() == d_level ){
					// The elevator is heading here, so the doors open when it releases, e.g. now
					// 100 plus 5 gives 105.
					final double ttr		= elevator.getTimeToRelease();
					return currentSimTime + ttr;
				} else {
					// A rider only waits the door open time at the intermediate stop; anyone else
					// waits the elevator's discharge estimate.
					final double onTheWayDischarge	= agentInElevator.getAsBoolean() ? elevator.getOpenTime() : elevator.getDischargeTimeEstimate( kb );
					final double ttr				= elevator.getTimeToRelease();
					// E.g. now 100, time to release 5, discharge 3 gives 108, which is then raised
					// to tFirstAvailable if later and extended by travel from the target level.
					final double tDischarge			= currentSimTime + ttr + onTheWayDischarge;
					return Math.max( tDischarge, d_level.tFirstAvailable ) +
							elevator.getTargetLevel().getTravelTimeTot( d_level );
				}
			}
			default: {
				assert false;
				return Double.NEGATIVE_INFINITY;
			}
		}
	}
	/**
	 * With a supplied discharge time, the end is the later of arrival plus open time and now plus
	 * that time: arrival 90, open 4, now 100, discharge 2 gives max(94, 102) = 102. Without one,
	 * it is arrival plus the estimate, but never before now.
	 */
	private double getDischargeEndTime( final KB kb, final Elevator elevator, final DoubleSupplier dischargeTime ){
		if( dischargeTime != null ){
			return Math.max( elevator.getAtFloorStartTime() + elevator.getOpenTime(), kb.getCurrentSimTime() + dischargeTime.getAsDouble() );
		}
		final double dischargeTimeEstimate	= elevator.getDischargeTimeEstimate( kb );
		return Math.max( elevator.getAtFloorStartTime() + dischargeTimeEstimate, kb.getCurrentSimTime() );
	}
	@Override
	public String toString() {
		return "TimeEstimate for "+d_level;
	}
}
