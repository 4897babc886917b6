/*
 * Keeps the stored form of an occupant's assisted evacuation role. The role type is derived from
 * whether the agent needs assistance or is assisting with a team.
 */
package merlin.legacy.v0118.data.egress.agents;

import inferno.data2.ai.AssistedEvacTeam$AssistedEvacuationRoleType;

import java.io.Serializable;

import merlin.data.AssistedEvacTeam;

public class OccProfile {

    @Deprecated
    public static class AssistedEvacRole implements Serializable {

        public static final long serialVersionUID = -2393726934323289716L;
        public static final long serialVersionUID_old = 1541259293717479369L;
        /**
         * This shared instance needs no assistance and has no team, so its type stays NONE.
         */
        public static final AssistedEvacRole NONE = new AssistedEvacRole(false, null);
        public Boolean d_requiresAssistance; //agent with mobility impairement - requires assistance to evacuate
        public AssistedEvacTeam d_assistWithTeam; //agent that is assisting others to evacuate
        /**
         * This stays NONE when the constructor sets neither of the other types.
         */
        public AssistedEvacTeam$AssistedEvacuationRoleType type = AssistedEvacTeam$AssistedEvacuationRoleType.NONE;

        private AssistedEvacRole(Boolean needsAssistance, AssistedEvacTeam assistWithTeam) {
            d_requiresAssistance = needsAssistance;
            d_assistWithTeam = assistWithTeam;
            // Needing assistance takes priority over having a team. A null needsAssistance throws
            // here when it is unboxed.
            if(needsAssistance){
                type = AssistedEvacTeam$AssistedEvacuationRoleType.NEEDS_ASSISTANCE;
            }else if(assistWithTeam != null){
                type = AssistedEvacTeam$AssistedEvacuationRoleType.ASSISTING;
            }

        }
    }
}
