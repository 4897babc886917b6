package results.api;

/**
 * Change keys a results session reports with, besides its properties. Observers test them with
 * {@code IEventRecord.isChanged(session, key)}.
 */
public enum Events {
	/** Simulation results were attached to the session. */
	PATHFINDER_RESULTS_ATTACHED,
	/** Simulation results were detached from the session. */
	PATHFINDER_RESULTS_DETACHED,
	/** FDS results were attached to the session. */
	FDS_RESULTS_ATTACHED,
	/** A camera of the session was reset to frame the objects. */
	CAMERA_RESET
}
