/*
 * Holds the occupant generators, each paired with a string, and the behavior produced by occupant
 * generation, starting empty and null.
 */
package merlin.actions.floorextract;

import java.util.Collections;
import java.util.List;

import merlin.actions.OccGenerator;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.util.Pair;

class GenerateOccupantsResults {
	public List<Pair<OccGenerator,String>> generatedOccs = Collections.emptyList();
	public Behavior generatedBehavior = null;
}
