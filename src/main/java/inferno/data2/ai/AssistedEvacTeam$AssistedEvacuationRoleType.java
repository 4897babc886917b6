/*
 * The three roles an agent can hold in an assisted evacuation.
 */
package inferno.data2.ai;

public enum AssistedEvacTeam$AssistedEvacuationRoleType {
    ASSISTING,
    NEEDS_ASSISTANCE,
    NONE
}
