/*
 * Relation that holds the agent stored in agentBeingHelped, compared by that agent's identity.
 */
package inferno.sim;

import java.io.Serializable;

public class IRelation$Assisting implements IRelation, Serializable {
    private static final long serialVersionUID = 1L;
    
    public final OccAgent agentBeingHelped;
    
    public IRelation$Assisting(OccAgent agentBeingHelped) {
        this.agentBeingHelped = agentBeingHelped;
    }
    
    @Override
    public int hashCode() {
        // Hashing and equality both follow the held agent, so a fresh instance naming the same
        // agent matches an existing one in hash-based lookups.
        return agentBeingHelped.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null || ! (o instanceof IRelation$Assisting)) {
            return false;
        }
        else {
            IRelation$Assisting other = (IRelation$Assisting)o;
            // This is a reference comparison, so two distinct agent objects never match, even when
            // they hold equal data.
            return other.agentBeingHelped == this.agentBeingHelped;
        }
    }
}
