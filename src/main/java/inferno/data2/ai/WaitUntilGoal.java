package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Objects;
import java.util.Random;

/**
 * An occupant idles until the time given by the event time source.
 */
public class WaitUntilGoal implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;
	private final static long s_delaySeed = 11242279853998L;

	/**
	 * How the occupant idles while waiting.
	 */
	public final WaitMode mode;

	/**
	 * Source of the time the wait ends.
	 */
	public final IEventTime waitSrc;

	public WaitUntilGoal(WaitMode mode, IEventTime waitSrc) {
		// Auto sources are rejected, but only when assertions are enabled.
		assert !(waitSrc instanceof IEventTime.Auto);

		this.mode = mode;
		this.waitSrc = waitSrc;
	}

	@Override
	public boolean equals(Object o) {
		// && binds tighter than ||, so this is identity or a match on both fields.
		return o==this || o instanceof WaitUntilGoal
				&& ((WaitUntilGoal) o).waitSrc.equals(waitSrc)
				&& ((WaitUntilGoal) o).mode.equals(mode);
	}

	@Override
	public int hashCode() {
		return 31 * 7 + Objects.hash(waitSrc, mode);
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public IIdleGoalInstance begin(KB m, OccAgent state) {
		double ctime = m.getCurrentSimTime();
		Random crand = genRandom(m, state, ctime);
		double endTime = waitSrc.getEventTime(m, crand);
		assert !Double.isNaN(endTime);

		return new WaitGoalInstance(this, mode, endTime);
	}
	
	private static Random genRandom(KB m, OccAgent state, double ctime) {
		// occ rseed for stability, current time for diversity, delay seed as base seed
		return new Random(state.getOcc().rseed ^ s_delaySeed ^ (long)ctime);
	}
}
