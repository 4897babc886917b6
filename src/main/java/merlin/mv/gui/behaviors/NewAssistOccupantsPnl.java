/*
 * Builds the panel for an assist-occupants action from the behavior display, a team chooser and
 * the create/cancel buttons, with separators between them. TeamPanel loads the selected team from
 * the builder's TEAM value. It writes the chosen team back in updateToProps, and also forwards
 * each new selection at once through getUpdateToCommand.
 */
package merlin.mv.gui.behaviors;

import java.awt.event.ItemEvent;

import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;

public class NewAssistOccupantsPnl extends ANewBehaviorActionPnl<AssistedEvacActionBuilder>
{
	private static final long serialVersionUID = 1L;

	public NewAssistOccupantsPnl()
	{
		super();
		MerlinData data = MerlinApp.getApp().getData();

		addSection(new BehaviorPnl<AssistedEvacActionBuilder>());
		
		addSeparator();
		
		addSection(new TeamPanel(data));
		
		addSeparator();
		
		addSection(new ActionCreatePnl<>());
	}

	static class TeamPanel extends APropEditPanel<AssistedEvacActionBuilder>
	{
		private static final long serialVersionUID = 1L;

		private final guiComboBox<AssistedEvacTeam> d_chooser;

		@SuppressWarnings("unchecked")
		public TeamPanel(MerlinData data)
		{
			super(AssistedEvacActionBuilder.TYPE, AssistedEvacActionBuilder.TEAM);
			// MerlinComboBox fills the chooser from the model data with AssistedEvacTeam entries.
			d_chooser = new MerlinComboBox<>(data, AssistedEvacTeam.class);
			d_chooser.addItemListener((l) -> 
			{
				// Swing fires DESELECTED for the old item and SELECTED for the new one. Checking
				// for SELECTED forwards each change once, not twice.
				if (l.getStateChange() == ItemEvent.SELECTED)
					getUpdateToCommand().updateProp(d_chooser, true);
			});
			
			GridBagHelper helper = new GridBagHelper(this);
			guiLabel lbl = new guiLabel(AssistOccupants.TEAM.getNameWithColon());
			// The tooltip carries the TEAM property's description.
			lbl.setToolTipText(AssistOccupants.TEAM.desc);
			helper.addRow(lbl, d_chooser);
		}

		@Override
		protected void updateFromProps(AssistedEvacActionBuilder props)
		{
			d_chooser.setSelectedItem(props.get(AssistedEvacActionBuilder.TEAM));
		}
		
		@Override
		protected void updateToProps(AssistedEvacActionBuilder props)
		{
			props.set(AssistedEvacActionBuilder.TEAM, (AssistedEvacTeam) d_chooser.getSelectedItem());
		}
	}
}
