/*
 * Time estimate held as an offset from the current simulation time, so getTime moves with the
 * clock while getStatus looks only at the offset.
 */
package inferno.elevator;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.DoubleSupplier;

/**
 * Represents a time given relative to right now.
 */
public class ITimeEstimate$Offset implements ITimeEstimate, Serializable {

	private static final long serialVersionUID = 6805030393164715309L;

	public final double tOffset;

	public ITimeEstimate$Offset(double tOffset) {
		this.tOffset = tOffset;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see inferno.elevator.ITimeEstimate#getStatus(inferno.sim.KB,
	 * inferno.sim.OccAgent)
	 */
	@Override
	public ITimeEstimate$Status getStatus(KB kb, OccAgent agent) {
		// An infinite offset is FUTURE_UNKNOWN; otherwise status depends only on the sign, so a
		// positive offset stays FUTURE_KNOWN however much time passes.
		if (Double.isInfinite(tOffset)) {
			return ITimeEstimate$Status.FUTURE_UNKNOWN;
		} else {
			// tOffset > 0 -> FUTURE_KNOWN
			// tOffset <= 0 -> PAST
			return tOffset > 0 ? ITimeEstimate$Status.FUTURE_KNOWN : ITimeEstimate$Status.PAST;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see inferno.elevator.ITimeEstimate#getTime(inferno.sim.KB,
	 * inferno.sim.OccAgent, java.util.function.DoubleSupplier)
	 */
	@Override
	public double getTime(KB kb, OccAgent agent, DoubleSupplier nominal) {
		// At sim time 100 an offset of 5 gives 105, and asking again at 101 gives 106.
		return kb.getCurrentSimTime() + tOffset;
	}

	@Override
	public boolean isPhysicallyClosed() {
		return true;
	}

	@Override
	public String toString() {
		return "Offset=" + tOffset;
	}
}
