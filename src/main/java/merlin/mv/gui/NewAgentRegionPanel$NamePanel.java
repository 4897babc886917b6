/*
 * Edits the name of an AgentRegionDropper through one text field, widened beyond its preferred
 * width and laid out across two columns. updateFromProps shows the dropper's name. updateToProps
 * sends the field's text through updateName between pause() and resume(). Both methods do nothing
 * when no dropper is set.
 */
package merlin.mv.gui;

import java.awt.Dimension;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.builders.AgentRegionDropper;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiTextField;

/** 
 * Name field for the agent region.
 */
class NamePanel extends APropEditPanel<AgentRegionDropper> {
	private static final long serialVersionUID = 2923119494224293604L;
	private final guiTextField d_name;

	public NamePanel(final NewAgentRegionPanel argOwner, MerlinData argMD) {
		super(AgentRegionDropper.SPACING_CHANGED,
			AgentRegionDropper.PROFILE_CHANGED, AgentRegionDropper.BEHAVIOR_CHANGED,
			AgentRegionDropper.NAME_CHANGED);

		d_name = new guiTextField();
		final Dimension prefSize = d_name.getPreferredSize();

		// The width is scaled by 1.5 and truncated to an int; for example, a preferred width of
		// 101 becomes 151.
		d_name.setPreferredSize(new Dimension((int) (prefSize.width * 1.5d), prefSize.height));
		d_name.setToolTipText(Intl.intl("Name"));
		final GridBagHelper gbh = new GridBagHelper(this);

		gbh.rowSpace = 2;
		gbh.addRow(d_name, 1d, 2);

		addDefaultTFAction(d_name);
	}

	/**
	 * @see merlin.gui.APropEditPanel#updateFromProps()
	 */
	@Override
	protected void updateFromProps(final AgentRegionDropper props) {
		// With no dropper, the field keeps whatever text it already holds.
		if (props != null)
			d_name.setValue(props.getName());
	}

	/**
	 * @see merlin.gui.APropEditPanel#updateToProps()
	 */
	@Override
	protected void updateToProps(final AgentRegionDropper props) {
		if (props == null)
			return;
		props.pause();
		props.updateName(d_name.getValue());
		props.resume();
	}
}
