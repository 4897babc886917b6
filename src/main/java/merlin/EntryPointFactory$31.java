/*
 * Resolves a behavior to the instance the data model holds.
 */
package merlin;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.util.theUtil;

class EntryPointFactory$31 implements EntryPoint$Getter<Behavior, Behavior> {
    @Override
    public Behavior get(MerlinData data, Behavior obj) {
        // A value equal to NO_CHANGE maps to the shared object; anything else goes through the
        // standard conflict getter for Behavior.
        if (theUtil.equal(obj, data.behaviors.NO_CHANGE)) {
            return data.behaviors.NO_CHANGE;
        }
        return EntryPointFactory.getStandardConflictGetter(Behavior.class).get(data, obj);
    }
}
