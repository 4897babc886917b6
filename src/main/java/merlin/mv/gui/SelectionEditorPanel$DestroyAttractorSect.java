/*
 * Builds the destroy-attractor editor section as a single row. The row pairs the override label
 * for the attractors property with a set chooser over the scenario's attractor templates. The
 * chooser admits only Attractor objects for which isTemplate holds and is bound to that property
 * through a SetPropConnection.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;

class SelectionEditorPanel$DestroyAttractorSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;
	
	public SelectionEditorPanel$DestroyAttractorSect(MerlinData senario)
	{
		// label
		guiUtil.ScenarioComp label = SelectionEditorPanel.lblOverride(this, DestroyAttractor.PROP_ATTRACTORS);
		
		SetChooser<Attractor> tgrSel = new SetChooser<Attractor>(senario,
				Intl.intl("Triggers"), "", 0, 
				senario.attractorTemplates, Attractor.class, Attractor::isTemplate);
		addConnection(new SelectionEditorPanel$SetPropConnection<>(DestroyAttractor.PROP_ATTRACTORS, tgrSel));
		
		// layout
		GridBagHelper hlpr = new GridBagHelper(this);
		hlpr.addRow(label, tgrSel);
	}
}
