package inferno.sim.steering;

/**
 * States used by {@link PathFollow#planPath(inferno.sim.KB, inferno.sim.OccAgent)} to coordinate
 * whether the underyling path planner needs to recompute its path.
 */
enum PathFollow$PathStatus {
    /**
     * The active path is invalid for some reason, the planner needs to construct another path.
     */
    INVALID,

    /**
     * There is a limit for how often we want to recalculate the path. If that time
     * limit hasn't elapsed but we'd like to check the validity of the path due to
     * dynamic objects, we set to this flag.
     */
    NEEDS_VALIDATION,

    /**
     * The agent has tested the path and knows that it is still valid (or is not stale).
     */
    VALID;
}
