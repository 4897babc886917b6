package inferno.test.tests;

import inferno.sim.KB;

/**
 * A check made on the KB while a test problem runs, and again at its end.
 */
public interface IIntervalTest {
	/** @return true if the KB passes the check. */
	public boolean evalInterval(KB kb);

	/** @return why the last check failed. */
	public String explain();
}
