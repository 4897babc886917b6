/*
 * Relation that holds the agent stored in agentHelping, compared by that agent's identity.
 */
package inferno.sim;

import java.io.Serializable;

public class IRelation$AssistedBy implements IRelation, Serializable {
    private static final long serialVersionUID = 1L;
    
    public final OccAgent agentHelping;
    
    public IRelation$AssistedBy(OccAgent agentHelping) {
        this.agentHelping = agentHelping;
    }
    
    @Override
    public int hashCode() {
        // Hashing and equality both follow the helper, so a fresh instance naming the same agent
        // matches an existing one in hash-based lookups.
        return agentHelping.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null || ! (o instanceof IRelation$AssistedBy)) {
            return false;
        }
        else {
            IRelation$AssistedBy other = (IRelation$AssistedBy)o;
            // This is a reference comparison, so two distinct agent objects never match, even when
            // they hold equal data.
            return other.agentHelping == this.agentHelping;
        }
    }
}
