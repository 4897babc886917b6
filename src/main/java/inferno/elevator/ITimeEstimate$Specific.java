/*
 * Time estimate pinned to one absolute simulation time; its status changes only as the clock
 * passes that time.
 */
package inferno.elevator;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.DoubleSupplier;

/**
 * Represents a specific time d_t which should be fixed.
 */
public class ITimeEstimate$Specific implements ITimeEstimate, Serializable {

	private static final long serialVersionUID = 852920724311182539L;

	private double d_t;

	public ITimeEstimate$Specific(double t) {
		d_t = t;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see inferno.elevator.ITimeEstimate#getStatus(inferno.sim.KB,
	 * inferno.sim.OccAgent)
	 */
	@Override
	public ITimeEstimate$Status getStatus(KB kb, OccAgent agent) {
		// With d_t = 50 the status is FUTURE_KNOWN while the clock is below 50, PAST from 50 on,
		// and FUTURE_UNKNOWN if d_t is infinite.
		return ITimeEstimate.getStatusFromTime(kb, d_t);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see inferno.elevator.ITimeEstimate#getTime(inferno.sim.KB,
	 * inferno.sim.OccAgent, java.util.function.DoubleSupplier)
	 */
	@Override
	public double getTime(KB kb, OccAgent agent, DoubleSupplier nominal) {
		// The nominal supplier is ignored; the fixed time is always returned.
		return d_t;
	}

	@Override
	public boolean isPhysicallyClosed() {
		return true;
	}

	@Override
	public String toString() {
		return "t=" + d_t;
	}
}
