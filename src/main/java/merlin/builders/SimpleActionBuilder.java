/*
 * Creates one of four parameterless behavior actions, chosen by the type given at construction.
 * Because there is nothing to configure, the builder is always valid and reset does nothing. Its
 * name and its must-be-last flag come from a freshly created action of that type.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.LookAhead;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.WaitUntilEnd;

public class SimpleActionBuilder extends ABehaviorActionBuilder {

    /**
     * Set only in the constructor; no setter exists, so the action kind is fixed for the builder's
     * life.
     */
    private SimpleActionBuilder$Type d_type;
    
    public SimpleActionBuilder(MerlinData data, SimpleActionBuilder$Type type) {
        super(data);
        d_type = type;
    }
    
    public SimpleActionBuilder$Type getType() {
        return d_type;
    }

    @Override
    public boolean isValid() {
        // No parameters, so there is nothing that could make the builder invalid.
        return true;
    }

    @Override
    protected IBehaviorAction create(MerlinData session) {
        
        // Each enum constant maps to its own new action instance.
        switch( d_type ) {
            case RESUME_PRIOR:
                return new ResumePrior();
            case REMOVE_OCC:
                return new RemoveOcc();
            case WAIT_UNTIL_END:
                return new WaitUntilEnd();
            case LOOK_AHEAD:
                return new LookAhead();
            default:
                // Reached only by a constant added to the enum without a case here; with
                // assertions off this returns null.
                assert false;
                // unreachable
                return null;                
        }
    }

    @Override
    public void reset() {
    }

    @Override
    protected String getName(MerlinData data) {
        // Builds a throwaway action of the configured type to get its name.
        return create(data).getName();
    }

    @Override
    protected boolean mustBeLast(MerlinData data) {
        return create(data).mustBeLast();
    }
}
