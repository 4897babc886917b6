package inferno.sim;

/**
 * Something the engine steps each time step: occupants, cameras and the formations of assisted
 * evacuation.
 */
public interface IAgent {

	/**
	 * Prepares the agent before its first step.
	 * @return true if the agent could be initialized
	 */
	boolean init(KB kb, Param param);

	/** True once the agent has finished and needs no more steps */
	boolean isDone();

	/** First phase of a step of length dt: decide on the move */
	void preMove(KB kb, Param param, double dt);

	/** Second phase of a step of length dt: carry out the move */
	void update(KB kb, Param param, double dt);
}
