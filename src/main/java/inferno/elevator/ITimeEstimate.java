package inferno.elevator;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.DoubleSupplier;

/**
 * Represents an estimated time for an event. For example, the time t at which we know a door will open or close. These
 * objects represent estimated times for a single event. A wide range of implementations can represent estimated times in a
 * wide range of ways. Methods may be invoked on ITimeEstimate objects many times per time step so these methods should be
 * implemented efficiently.
 */
public interface ITimeEstimate {

  /**
   * Returns the status of this time estimate with respect to the given agent that is to make use of it.
   */
  ITimeEstimate$Status getStatus(KB kb, OccAgent agent);

  /**
   * Returns the estimated time. Will be infinite if the estimate is infinite and {@link Double#NaN} if the estimate is NaN.
   */
  double getTime(KB kb, OccAgent agent, DoubleSupplier nominal);

  boolean isPhysicallyClosed();

  /**
   * A shared instance for an event that never happens.
   */
  ITimeEstimate FOREVER = new ITimeEstimate$Forever();

  /**
   * An infinite time, positive or negative, is FUTURE_UNKNOWN. A time strictly after now is
   * FUTURE_KNOWN. A time equal to or before now is PAST, and so is NaN, because every comparison
   * with NaN is false.
   */
  static ITimeEstimate$Status getStatusFromTime(KB kb, double eventTime) {
    if (Double.isInfinite(eventTime)) {
      return ITimeEstimate$Status.FUTURE_UNKNOWN;
    } else if (kb.getCurrentSimTime() < eventTime) {
      return ITimeEstimate$Status.FUTURE_KNOWN;
    } else {
      return ITimeEstimate$Status.PAST;
    }
  }
}
