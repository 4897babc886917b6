/*
 * Timing states for an estimate; only PAST has the past flag set.
 */
package inferno.elevator;

public enum ITimeEstimate$Status {
	FUTURE_UNKNOWN(false), FUTURE_KNOWN(false), PAST(true);

	public final boolean past;

	ITimeEstimate$Status(boolean past) {
		this.past = past;
	}
}
