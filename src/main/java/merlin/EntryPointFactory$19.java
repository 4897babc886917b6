/*
 * Answers true for every egress agent composite except the top-level data.agents group itself.
 */
package merlin;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgentComp;

class EntryPointFactory$19 implements EntryPoint$Getter<EgressAgentComp, Boolean> {
    @Override
    public Boolean get(MerlinData data, EgressAgentComp obj) {
        return obj != data.agents;
    }
}
