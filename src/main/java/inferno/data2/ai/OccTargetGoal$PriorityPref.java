package inferno.data2.ai;

/**
 * Ranked by OccTarget.priority. getLocs sorts explicit targets in ascending order of it.
 */
public enum OccTargetGoal$PriorityPref
{
	/** The agent shall select any applicable location with no priority preference */
	NONE,
	/** The agent shall attempt to select lowest priority applicable locations */
	LOWER,
	/** The agent shall attempt to select highest priority applicable locations */
	HIGHER;
}
