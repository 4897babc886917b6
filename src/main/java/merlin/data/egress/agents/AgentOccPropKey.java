/*
 * Key for an occupant-level wrapper, identified by the base profile property it wraps.
 */
package merlin.data.egress.agents;

public record AgentOccPropKey<OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>(PropT prop) {}
