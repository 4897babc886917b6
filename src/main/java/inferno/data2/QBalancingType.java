package inferno.data2;

/**
 * How a meta queue balances occupants among its child queues.
 */
public enum QBalancingType {
	/** Each occupant takes the queue with the shortest expected time */
	TIME("time");

	/** Name in the simulator's input */
	public final String type;

	private QBalancingType(String type) {
		this.type = type;
	}
}
