/*
 * Builds the attractor behavior section with a rank field, a behavior chooser and a
 * requires-completion check box, each connected to its attractor property. testProps says whether
 * a property set has all three.
 */
package merlin.mv.gui;

import java.util.Set;

import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.AttractorBehaviorChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;

/** Effect: Attractor Behavior. */
@SuppressWarnings("serial")
class SelectionEditorPanel$AttractorBehaviorSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	public SelectionEditorPanel$AttractorBehaviorSect(final MerlinData data) {
		final AttractorBehaviorChooser bep = new AttractorBehaviorChooser(data);
		addConnection(new SelectionEditorPanel$ComboPropConn<>(new CompElementActions.DefProp(Attractor.BEHAVIOR), bep));

		final guiIntField rank_fld = new guiIntField();
		addConnection(new SelectionEditorPanel$IntPropConn(new CompElementActions.DefProp<>(Attractor.RANK), rank_fld));

		// checkBoxOverride returns the labelled check box as a ScenarioComp. Its comp is cast to
		// the multi-state check box so the boolean connection can drive it, and the whole
		// ScenarioComp takes a row of its own below.
		final guiUtil.ScenarioComp comp_lbl = SelectionEditorPanel.checkBoxOverride(this, Attractor.REQUIRES_COMPLETION, false);

		addConnection(new SelectionEditorPanel$BoolPropConnection(new CompElementActions.DefProp(Attractor.REQUIRES_COMPLETION), (guiMultiStateCheckBox) comp_lbl.comp));

		final GridBagHelper h = new GridBagHelper(this);
		h.rowSpace = 1;
		// Rank is laid out above the behavior chooser, although their connections were added in
		// the opposite order.
		h.addRow(SelectionEditorPanel.lblOverride(this, Attractor.RANK), rank_fld, 1.0);
		h.addRow(SelectionEditorPanel.lblOverride(this, Attractor.BEHAVIOR), bep, 1.0);
		h.addRow(comp_lbl, 0);
	}

	public static boolean testProps(final Set<Object> props) {
		return props.contains(Attractor.BEHAVIOR) && props.contains(Attractor.REQUIRES_COMPLETION) && props.contains(Attractor.RANK);
	} 
}
