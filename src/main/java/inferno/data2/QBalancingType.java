/*
 * Lists the ways a queue splits occupants among its successors, each with the name used for it in
 * the simulator's input.
 */
package inferno.data2;

/**
 * How a queue balances occupants among the queues or paths that follow it.
 */
public enum QBalancingType {
	/** Each occupant takes the one with the shortest expected time */
	TIME("time"),
	/** Each occupant draws one from the queue's distribution */
	PROBABILITY("probability"),
	/** Occupants are sent by their profile */
	PROFILE("profile");

	/** Name in the simulator's input */
	public final String type;

	private QBalancingType(String type) {
		this.type = type;
	}
}
