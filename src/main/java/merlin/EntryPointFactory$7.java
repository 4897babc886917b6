/*
 * Resolves an occupant profile to the instance the data model holds.
 */
package merlin;

import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.util.theUtil;

class EntryPointFactory$7 implements EntryPoint$Getter<OccProfile, OccProfile> {
    @Override
    public OccProfile get(MerlinData data, OccProfile obj) {
        // An equal copy, tested through theUtil.equal, is caught here; any other profile falls
        // through to the standard conflict getter for OccProfile.
        if (theUtil.equal(obj, data.profiles.NO_CHANGE)) {
            // Keep the shared NO_CHANGE instance rather than a copy.
            return data.profiles.NO_CHANGE;
        }
        return EntryPointFactory.getStandardConflictGetter(OccProfile.class).get(data, obj);
    }
}
