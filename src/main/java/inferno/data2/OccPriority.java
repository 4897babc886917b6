/*
 * Packs the level, the local state and a tie-breaking fraction into one double, so priorities
 * compare as plain numbers. getLevel, getState and getFraction take the value apart and compose
 * rebuilds it, so raise and lower change only the state. compare uses the filters and the coarse
 * parts; compareStrict uses the whole value.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * Occupant priorities are kept as one double: the profile's priority level, a local state that
 * steering raises or lowers a notch at a time, and a random fraction in [0, 1) that breaks ties.
 * The value is LEVEL_SPAN * level + state + fraction, so a larger value is always a higher
 * priority.
 */
public final class OccPriority {

	/**
	 * Wider than the largest state plus fraction (2 plus something under 1), so the state part
	 * never reaches the next level.
	 */
	private static final double LEVEL_SPAN = 4;
	private static final int STATE_LOWERED = 0;
	private static final int STATE_NORMAL = 1;
	private static final int STATE_RAISED = 2;

	private OccPriority() {
	}

	/**
	 * Priority of the given level in the normal local state.
	 * @param fraction tie breaker, in [0, 1)
	 */
	public static double init(int level, double fraction) {
		return compose(level, STATE_NORMAL, fraction);
	}

	/** The profile priority level; a higher level is a higher priority */
	public static int getLevel(double priority) {
		// Floor keeps negative levels correct: level -1, state 1 and fraction 0.5 give -2.5, and
		// -2.5 / 4 floors to -1.
		return (int) Math.floor(priority / LEVEL_SPAN);
	}

	/** Raises the local state a notch, so that others see it and give way */
	public static double raise(double priority) {
		// E.g. init(2, 0.3) is 9.3. One raise gives 10.3, and a second raise stays at 10.3 because
		// the state is capped at raised.
		return compose(getLevel(priority), Math.min(STATE_RAISED, getState(priority) + 1), getFraction(priority));
	}

	/** Lowers the local state a notch */
	public static double lower(double priority) {
		return compose(getLevel(priority), Math.max(STATE_LOWERED, getState(priority) - 1), getFraction(priority));
	}

	/** True if the local state is raised: the agent has right of way over its neighbors */
	public static boolean isLocallyHighest(double priority) {
		return getState(priority) == STATE_RAISED;
	}

	/** Compares the levels only: positive if a's level is higher, 0 if equal, negative if lower */
	public static int compareLevels(double a, double b) {
		return Integer.compare(getLevel(a), getLevel(b));
	}

	/**
	 * Strict order with no ties but equal values: -1 if a is the higher priority, 1 if b is, so
	 * that sorting puts higher priorities first. Levels come first, then local state, then the
	 * random fraction.
	 */
	public static int compareStrict(double a, double b) {
		// The reversed arguments put the larger value first; equal values give 0.
		return Double.compare(b, a);
	}

	/**
	 * Returns -1 if agent 1 has higher priority, 0 for equal priority, 1 if agent 2 has. Each
	 * agent's raised-priority filter accepts the agents that have right of way over it; that
	 * decides first. Otherwise the level and then the local state decide; the random fraction is
	 * ignored.
	 */
	public static int compare(OccAgent a1, double p1, Predicate<OccAgent> raised1, OccAgent a2, double p2,
			Predicate<OccAgent> raised2) {
		boolean a2OverA1 = raised1 != null && raised1.test(a2);
		boolean a1OverA2 = raised2 != null && raised2.test(a1);
		// Only a one-sided right of way decides here. When both filters accept the other agent, or
		// neither does, level and state decide.
		if (a2OverA1 != a1OverA2) {
			return a2OverA1 ? 1 : -1;
		}
		// The arguments are reversed so that a higher level for agent 1 gives -1.
		int c = Integer.compare(getLevel(p2), getLevel(p1));
		if (c != 0) {
			return c;
		}
		return Integer.compare(getState(p2), getState(p1));
	}

	private static int getState(double priority) {
		double rest = priority - LEVEL_SPAN * getLevel(priority);
		// The rest is state plus fraction; e.g. 9.3 - 8 = 1.3 gives state 1. The result is clamped
		// to the defined states.
		return Math.min(STATE_RAISED, Math.max(STATE_LOWERED, (int) Math.floor(rest)));
	}

	private static double getFraction(double priority) {
		double rest = priority - LEVEL_SPAN * getLevel(priority);
		// For 9.3 this is about 0.3, give or take rounding.
		return rest - getState(priority);
	}

	private static double compose(int level, int state, double fraction) {
		// Keeps the fraction below 1 so that it never spills into the state.
		double f = Math.max(0, Math.min(fraction, Math.nextDown(1.0)));
		// Level times the span, plus state, plus fraction: level 2, state 1 and fraction 0.3 give
		// 8 + 1 + 0.3 = 9.3.
		return LEVEL_SPAN * level + state + f;
	}
}
