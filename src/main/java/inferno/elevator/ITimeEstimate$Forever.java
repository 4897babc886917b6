package inferno.elevator;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.DoubleSupplier;

/**
 * Represents a time that will never come.
 */
public class ITimeEstimate$Forever implements ITimeEstimate, Serializable {

	private static final long serialVersionUID = 5305759104951693646L;

	/**
	 * Returns no value or state of its own, so every instance behaves exactly like FOREVER.
	 */
	public ITimeEstimate$Forever() {
		// use ITimeEstimate.FOREVER in place of constructing one
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see inferno.elevator.ITimeEstimate#getStatus(inferno.sim.KB,
	 * inferno.sim.OccAgent)
	 */
	@Override
	public ITimeEstimate$Status getStatus(KB kb, OccAgent agent) {
		// Agrees with getStatusFromTime on the infinite time returned by getTime.
		return ITimeEstimate$Status.FUTURE_UNKNOWN;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see inferno.elevator.ITimeEstimate#getTime(inferno.sim.KB,
	 * inferno.sim.OccAgent, java.util.function.DoubleSupplier)
	 */
	@Override
	public double getTime(KB kb, OccAgent agent, DoubleSupplier nominal) {
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public boolean isPhysicallyClosed() {
		// Treated as a closed door because it never opens.
		return true;
	}
	
	@Override
	public String toString() {
		return "Forever";
	}
}
