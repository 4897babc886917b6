/*
 * Immutable pair of elevator levels carried in update packets: the level where the call was made
 * and the destination.
 */
package inferno.sim;

import inferno.elevator.ElevatorLevel;

import java.io.Serializable;

/** update-packet elevator data */
class ElevatorInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public ElevatorInfo(ElevatorLevel callLevel, ElevatorLevel dest) {
		this.callLevel = callLevel;
		this.dest = dest;
	}

	public final ElevatorLevel callLevel;
	public final ElevatorLevel dest;
}
