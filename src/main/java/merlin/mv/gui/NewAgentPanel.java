/*
 * Stacks three sub-panels for one AgentDropper, with separators between them: the profile and
 * behavior properties, the location, and the Create button. setProps passes the same dropper to
 * the base panel and then to each sub-panel, so all of them edit one object.
 */
package merlin.mv.gui;

import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;

public class NewAgentPanel extends APropEditPanel<AgentDropper> {
	private static final long serialVersionUID = -5247964537358776929L;
	private MerlinData d_data;
	private APropEditPanel<AgentDropper> d_createPanel, d_locPanel, d_propsPanel;

	public NewAgentPanel(MerlinData md) {
		super();
		d_data = md;
		d_propsPanel = new PropsPanel(md);
		d_locPanel = new NewAgentPanel$LocPanel();
		d_createPanel = new NewAgentPanel$CreateBtPanel();
		addSection(d_propsPanel);
		addSeparator();
		addSection(d_locPanel);
		addSeparator();
		addSection(d_createPanel);
	}

	public void setProps(AgentDropper argProps) {
		super.setProps(argProps);
		d_createPanel.setProps(argProps);
		d_locPanel.setProps(argProps);
		d_propsPanel.setProps(argProps);
	}
}
