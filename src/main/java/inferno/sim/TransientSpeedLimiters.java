package inferno.sim;

/** Kinds of transient speed limiters. */
public enum TransientSpeedLimiters {
	/**
	 * Declaration order fixes the ordinal() values.
	 */
	SPEED_MOD_LIMITERS,
	SMOKE;
}
