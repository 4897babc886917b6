/*
 * Builds a DestroyAttractor action from a set of attractors and is valid once that set is
 * non-empty. setAttractors ignores a set equal to the current one, otherwise stores it under the
 * lock and fires VALIDITY.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;

import thunderheadeng.util.Filters;

public class DestroyAttractorActionBuilder extends ABehaviorActionBuilder {
    
    private Set<Attractor> d_attractors;
    
    public DestroyAttractorActionBuilder(MerlinData data) {
        super(data, Filters.accept(DestroyAttractor.PROP_ATTRACTORS));
        d_attractors = Collections.emptySet();
    }
    
    public Set<Attractor> getAttractors() { return d_attractors; }
    
    public void setAttractors(Set<Attractor> attractors) {
        // Equal sets return before locking, so no event fires; a null argument throws here.
        if (attractors.equals(d_attractors)) return;
        if (!lock()) return;
        
        d_attractors = attractors;     
        pause();
        firePropChanged(VALIDITY);
        resume();
        release();
    }
    
    @Override
    public boolean isValid() {
        // An empty set, the initial and reset state, makes the builder invalid.
        return !d_attractors.isEmpty();
    }

    @Override
    protected IBehaviorAction create(MerlinData data) {
        return new DestroyAttractor(d_attractors);
    }

    @Override
    protected void reset() {
        // Back to the empty set, so the builder is invalid until attractors are set again.
        d_attractors = Collections.emptySet();
    }

    @Override
    protected String getName(MerlinData data) {
        return create(data).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData data) {
        return create(data).mustBeLast();
    }
    
}
