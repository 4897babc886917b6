/*
 * Holds the result of the animated-nodes query. A null prob marks an error result with no engine
 * resume owed.
 */
package prilenor;

import inferno.data2.IAnimSrc;

import java.util.Collection;
import java.util.Collections;

class Api$AnimatedNodesInfo {
    public Prob prob = null;
    public Collection<? extends IAnimSrc> animatedObjs = Collections.emptyList();
}
