/*
 * Serializable key for a profile-level wrapper, built from the base property's key rather than the
 * property object.
 */
package merlin.data.egress.agents;

import java.io.Serializable;

public record AgentProfPropKey<OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>(Object propKey)implements Serializable {}
