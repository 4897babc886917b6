/*
 * Holds the result of the active-agents query. The empty defaults and null prob are what an error
 * response writes, and a null prob also means no engine resume is owed.
 */
package prilenor;

import inferno.sim.OccAgent;
import inferno.sim.output.OccVisWriter;

import java.util.Collection;
import java.util.Collections;

class Api$ActiveAgentsInfo {
    public Prob prob = null;
    public Collection<OccAgent> agents = Collections.emptyList();
    public Collection<OccVisWriter.Relation> relations = Collections.emptyList();
}
