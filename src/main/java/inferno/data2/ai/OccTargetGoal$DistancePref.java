package inferno.data2.ai;

/**
 * Used together with PriorityPref to choose among several target locations.
 */
public enum OccTargetGoal$DistancePref
{
	/** Prefer a random choice of location */
	RANDOM,
	/** Prefer a near location */
	NEAREST;
}
