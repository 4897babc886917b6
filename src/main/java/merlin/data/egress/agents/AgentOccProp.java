/*
 * Exposes a profile property as the per-occupant value and holds the two conversions between a
 * profile value and the value a given agent gets.
 */
package merlin.data.egress.agents;

import java.util.Set;
import java.util.function.BiFunction;

import merlin.data.egress.agents.EgressAgent.AgentValue;

import thunderheadeng.util.TypedProp;

public class AgentOccProp<OccT,ProfT,PropT extends IProfileProp<OccT,ProfT>>extends TypedProp<AgentValue<OccT>> {
    public final PropT baseProp;
    /**
     * fromProf maps a profile value to this agent's value; toProf maps an agent value back to what
     * is stored in the profile.
     */
    public final BiFunction<? super EgressAgent,ProfT,OccT>fromProf;
    public final BiFunction<? super EgressAgent,OccT,ProfT>toProf;

    AgentOccProp(PropT prop,BiFunction<? super EgressAgent,ProfT,OccT>fromProf,BiFunction<? super EgressAgent,OccT,ProfT>toProf){
        super(new AgentOccPropKey<>(prop),AgentValue.class,Set.of());
        this.baseProp=prop;
        this.fromProf=fromProf;
        this.toProf=toProf;
    }
}
