/*
 * Builds the edit panel for an abandon-occupant-targets action from three sections with separators
 * between them: the behavior display, a chooser for which targets to abandon, and the
 * create/cancel buttons. It extends APropEditPanel directly, not ANewBehaviorActionPnl, so it has
 * no create or cancel of its own. The chooser section loads the WHICH value from the builder and
 * writes the chosen value back.
 */
package merlin.mv.gui.behaviors;

import merlin.MerlinApp;
import merlin.builders.AbandonOccTargetActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AbandonOccTargets.Which;
import merlin.gui.APropEditPanel;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;

public class NewAbandonOccTargetsPnl extends APropEditPanel<AbandonOccTargetActionBuilder>
{
	private static final long serialVersionUID = 1L;

	public NewAbandonOccTargetsPnl()
	{
		super();
		MerlinData data = MerlinApp.getApp().getData();
		
		addSection(new BehaviorPnl<AbandonOccTargetActionBuilder>());
		addSeparator();
		addSection(new AbandonPanel(data));
		addSeparator();
		addSection(new ActionCreatePnl<>());
	}

	static class AbandonPanel extends APropEditPanel<AbandonOccTargetActionBuilder>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Each Which option is shown as an HTML label built from its short and long descriptions.
		 */
		private final guiComboBox<Which> d_chooser = initComboBox(guiUtil.newCombo((w) -> guiUtil.encodeToHtmlLabels(w.shortDesc, w.longDesc), Which.values()));

		@SuppressWarnings("unchecked")
		public AbandonPanel(MerlinData data)
		{
			super(AbandonOccTargets.WHICH);
			
			GridBagHelper helper = new GridBagHelper(this);
			helper.addRow(guiUtil.lbl(AbandonOccTargets.WHICH.name, Which.ALL.longDesc), d_chooser);
		}

		@Override
		protected void updateFromProps(AbandonOccTargetActionBuilder props)
		{
			d_chooser.setSelectedItem(props.get(AbandonOccTargets.WHICH));
		}
		
		@Override
		protected void updateToProps(AbandonOccTargetActionBuilder props)
		{
			props.set(AbandonOccTargets.WHICH, (Which) d_chooser.getSelectedItem());
		}
	}
}
