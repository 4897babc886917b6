/*
 * Shows a single Create button for an AgentDropper. Its enabled state follows the dropper's
 * canCreate on each refresh, and the constructor hands the location-changed and profile-changed
 * keys to the base panel. A click validates the panel's input before asking the dropper to create
 * and add an agent.
 */
package merlin.mv.gui;

import java.awt.Component;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.AgentDropper;
import merlin.gui.APropEditPanel;

/*
 * Panel with the "Create" button on it. Pretty simple stuff.
 */
class NewAgentPanel$CreateBtPanel extends APropEditPanel<AgentDropper> {
	private static final long serialVersionUID = 2540141589483680525L;
	private JButton d_createBtn;

	{
		d_createBtn = initButton(new JButton(Intl.intl("Create")),
			(argCaller, argIsFromTF) -> {
				// If validation fails, the click is ignored and no agent is created.
				if (!validateData(argIsFromTF, argIsFromTF))
					return;
				props().createAndAddAgent(argCaller);
			});
	}

	public NewAgentPanel$CreateBtPanel() {
		super(AgentDropper.LOC_CHANGED, AgentDropper.PROFILE_CHANGED);
		add(d_createBtn);
	}

	@Override
	protected void updateFromProps(AgentDropper argDropper) {
		d_createBtn.setEnabled(argDropper.canCreate());
	}

	/**
	 * Nothing is written back, because the button holds no value.
	 */
	@Override
	protected void updateToProps(@SuppressWarnings("unused") AgentDropper notApplicable) {}
}
