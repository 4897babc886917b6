/*
 * Supplies the problems a test run executes as one collection.
 */
package inferno.test;

import java.util.Collection;

/**
 * A set of test problems; Run runs the suite that TestPrefs.TESTSUITE names.
 */
public interface ITestSuite {
	public Collection<Prob> getTests();
}
