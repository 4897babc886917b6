/*
 * Keeps an older enum of assisted evacuation roles so that stored values can be mapped onto the
 * current role type.
 */
package merlin.legacy.v0117.inferno.data2.ai;

import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.AssistedEvacTeam$AssistedEvacuationRoleType;

public class AssistedEvacuationData {

    public enum AssistedEvacuationRoleType {
        ASSISTING, NEEDS_ASSISTANCE, NONE;

        // maps by ordinal onto the current role type
        public AssistedEvacTeam$AssistedEvacuationRoleType convert() {
            // This works only if the current enum declares ASSISTING, NEEDS_ASSISTANCE and NONE at
            // the same positions as here.
            return AssistedEvacTeam$AssistedEvacuationRoleType.values()[this.ordinal()];
        }
    }
}
