/*
 * Lifecycle states of a queue goal instance; only REACHED is terminal, so only it ends the goal.
 */
package inferno.data2.ai;

/*package-private*/ enum QueueGoal$Instance$State {
	NO_PATH_CHOSEN(false),
	QUEUE_CHOSEN(false),
	FAILED(false),
	REACHED(true);

	public final boolean terminal;

	private QueueGoal$Instance$State(boolean terminal) {
		this.terminal = terminal;
	}

}
