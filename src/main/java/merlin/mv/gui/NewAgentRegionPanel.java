/*
 * Assembles, in this order, the name editor, the placement/profile/behavior editor and the count
 * editor for an AgentRegionDropper, with separators between them. Each sub-panel is constructed
 * with this panel and the MerlinData.
 */
package merlin.mv.gui;

import java.util.Observable;

import merlin.builders.AgentRegionDropper;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;

public class NewAgentRegionPanel extends APropEditPanel<AgentRegionDropper> {
	private static final long serialVersionUID = -10777475736080672L;
	private final APropEditPanel<AgentRegionDropper> d_countPanel,
		d_spacingPanel, d_namePanel;

	public NewAgentRegionPanel(MerlinData md) {
		super();
		d_namePanel = new NamePanel(this, md);
		d_countPanel = new CountPanel(this, md);
		d_spacingPanel = new SpacingProfilePanel(this, md);

		addSection(d_namePanel);
		addSeparator();
		addSection(d_spacingPanel);
		addSeparator();
		addSection(d_countPanel);
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		// Intentionally ignores updates
	}
}
