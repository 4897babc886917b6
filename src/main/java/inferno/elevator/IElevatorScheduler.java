package inferno.elevator;

import inferno.sim.KB;

/**
 * Decides which hall calls an elevator serves next.
 * @param <E> the elevator type scheduled
 */
public interface IElevatorScheduler<E> {
	/** Takes the waiting hall calls of elevator e into account and sends it to serve them */
	void processHallCalls(KB kb, E e);
}
