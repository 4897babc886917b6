package inferno.test.tests;

import inferno.sim.KB;

/**
 * A check made on the KB once a test problem has finished.
 */
public interface IFinalTest {
	/** @return true if the KB passes the check. */
	public boolean evalFinal(KB kb);

	/** @return why the last check failed. */
	public String explain();
}
