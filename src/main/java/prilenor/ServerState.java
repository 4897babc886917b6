/*
 * Maps an engine to a reported state; FINISHED is tested before PAUSED, so a finished engine
 * reports FINISHED even when it is also paused.
 */
package prilenor;

import inferno.sim.Engine;

/**
 * The state of the simulation as reported to clients; the ordinal is sent.
 */
public enum ServerState {
	/**
	 * Reordering these constants changes the numbers clients receive.
	 */
	UNLOADED, RUNNING, PAUSED, FINISHED;

	public static ServerState get(Engine engine) {
		if(engine == null) return UNLOADED;
		if(engine.isFinished()) return FINISHED;
		if(engine.isPaused()) return PAUSED;
		return RUNNING;
	}
}
