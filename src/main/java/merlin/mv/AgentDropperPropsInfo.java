/*
 * Tool property record for the agent dropper tool that, besides the usual property activation,
 * keeps an extra agent dropper display in the scene only while the tool is active.
 */
package merlin.mv;

import merlin.builders.AgentDropper;
import merlin.gui.APropEditPanel;
import merlin.mv.displays.AgentDropperDisplay;
import merlin.mv.displays.IPropsDisplay;
import merlin.mv.tools.MerlinTool;

class AgentDropperPropsInfo extends ModelView$MerlinToolPropsInfo<AgentDropper> {
    AgentDropperPropsInfo(final ModelView view, final MerlinTool<?> tool,
        final APropEditPanel editor, final IPropsDisplay<AgentDropper> dispProps, final AgentDropper d_props, 
        final AgentDropperDisplay agentDropperDisp)
    {
        super(view, tool, editor, dispProps, d_props);
        this.agentDropperDisp = agentDropperDisp;
    }

    @Override
    public void activate() {
        super.activate();
        agentDropperDisp.addToScene();
    }

    @Override
    public void deactivate() {
        agentDropperDisp.removeFromScene();
        super.deactivate();
    }

    final AgentDropperDisplay agentDropperDisp;
}
