/*
 * Suite that gathers only the DynamicAttractors problems into a new list.
 */
package inferno.test;

import inferno.test.probs.DynamicAttractors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TempTests implements ITestSuite {
	@Override
	public Collection<Prob> getTests() {
		List<Prob> probs = new ArrayList<>();
		probs.addAll(DynamicAttractors.getTestProbs());

		return probs;
	}
}
