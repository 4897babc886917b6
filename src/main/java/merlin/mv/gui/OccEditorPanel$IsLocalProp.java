/*
 * Shows whether an agent's profile property is set locally, as a Boolean. Reading returns the
 * AgentValue's isLocal flag. Writing false stores a non-local value with null, which drops any
 * local setting; writing true marks as local the value currently supported for the agent, so
 * switching the override on keeps the value that was in effect.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IProfileProp;

public class OccEditorPanel$IsLocalProp<OccT, ProfT> extends CompElementActions.MappedProp<ICompElement, Boolean, EgressAgent.AgentValue<OccT>> {
    public OccEditorPanel$IsLocalProp(IProfileProp<OccT, ProfT> prop) {
        super(new CompElementActions.DefProp<>(EgressAgent.asAgentOccProp(prop), true),
                (obj, agentVal) -> agentVal.isLocal(),
                (obj, val) -> {
                    if (!val) {
                        return new EgressAgent.AgentValue<>(val, null);
                    }
                    EgressAgent.AgentValue<OccT> value = obj.getSupportedValue(EgressAgent.asAgentOccProp(prop));
                    return new EgressAgent.AgentValue<>(val, value.value());
                });
    }
}
