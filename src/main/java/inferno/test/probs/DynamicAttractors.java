/*
 * Gathers the dynamic_attractors subfolder's input files into problems with the nightly time limit
 * and unchanged steering; an absent folder gives no problems.
 */
package inferno.test.probs;

import inferno.test.NightlyTests;
import inferno.test.Prob;
import inferno.test.Tweaks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Problems with attractors created and destroyed during the run: the input files in the
 * "dynamic_attractors" folder of the test input root.
 */
public class DynamicAttractors {
	public static Collection<Prob> getTestProbs() {
		List<Prob> probs = new ArrayList<>();
		// Paths come back relative to the input root, with the subfolder prefixed.
		for(String file : NightlyTests.getInputFiles("dynamic_attractors")) {
			probs.add(new Prob(file, NightlyTests.TIME_LIMIT, Tweaks.NOCHANGE_STEERING));
		}
		return probs;
	}
}
