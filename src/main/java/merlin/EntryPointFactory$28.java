/*
 * Resolves an occupant group type to the matching instance that the data model holds.
 */
package merlin;

import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;

import thunderheadeng.util.theUtil;

class EntryPointFactory$28 implements EntryPoint$Getter<OccGroupTypeObj, OccGroupTypeObj> {
    @Override
    public OccGroupTypeObj get(MerlinData data, OccGroupTypeObj obj) {
        // The equality check uses theUtil.equal, so a copy equal to NO_GROUP_TYPE is caught before
        // the general lookup.
        if (theUtil.equal(obj, data.occGroupTypes.NO_GROUP_TYPE)) {
            // Keep the shared NO_GROUP_TYPE instance rather than a copy.
            return data.occGroupTypes.NO_GROUP_TYPE;
        }
        // Any other value goes through the standard conflict getter for OccGroupTypeObj.
        return EntryPointFactory.getStandardConflictGetter(OccGroupTypeObj.class).get(data, obj);
    }
}
