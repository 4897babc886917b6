package inferno.sim;

/** How a temporary path needs to be filtered. */
public enum PathFilterType {
	/**
	 * Declaration order fixes the ordinal() values.
	 */
	POINT_TO_POINT,
	LOCAL,
	DOOR_TO_GOAL,
	TRANSIENT;
}
