/*
 * Builds the editor section for the create-attractor action. A set chooser of attractor templates
 * is bound to the attractors property, and a location-mode combo is bound through
 * CreateAttractorSect$1. Each control sits on its own row beside its override label.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Pair;

class SelectionEditorPanel$CreateAttractorSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;
	
	public SelectionEditorPanel$CreateAttractorSect(MerlinData senario)
	{
		// label
		guiUtil.ScenarioComp label = SelectionEditorPanel.lblOverride(this, CreateAttractor.PROP_ATTRACTORS);
		
		// The chooser offers the scenario's attractor templates and admits only Attractor objects
		// for which isTemplate holds.
		SetChooser<Attractor> tgrSel = new SetChooser<Attractor>(senario,
				Intl.intl("Triggers"), "", 0, 
				senario.attractorTemplates, Attractor.class, Attractor::isTemplate);
		addConnection(new SelectionEditorPanel$SetPropConnection<>(CreateAttractor.PROP_ATTRACTORS, tgrSel));
		
		// location mode cmbo
		guiUtil.ScenarioComp l2 = SelectionEditorPanel.lblOverride(this, CreateAttractor.PROP_LOCATION);
		guiComboBox<CreateAttractor.LocationMode> lmsel = guiUtil.newCombo(arg ->
		{
			// A null entry is shown as <mixed> with no description, while a real mode shows its
			// name and desc.
			if(arg == null)
				return new Pair<String, String>(Intl.intl("<mixed>"), null);
			else
				return new Pair<String, String>(arg.name, arg.desc);
		}, CreateAttractor.LocationMode.values());
		addConnection(new SelectionEditorPanel$CreateAttractorSect$1(this,
				new CompElementActions.DefProp<CreateAttractor.LocationMode>(CreateAttractor.PROP_LOCATION),
				lmsel));
		
		// layout
		GridBagHelper hlpr = new GridBagHelper(this);
		hlpr.addRow(label, tgrSel);
		hlpr.addRow(l2, lmsel);
	}
}
