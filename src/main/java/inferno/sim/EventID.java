package inferno.sim;

/**
 * Events a running engine reports to its observers.
 */
public enum EventID {
	/** The engine is setting up, before the simulation starts */
	ENGINE_PRE,
	/** The simulation has ended */
	ENGINE_POST,
	/** The engine moves from one stage to the next */
	ENGINE_TRANSITION,
	/** The engine posted a progress message */
	ENGINE_MSG;
}
