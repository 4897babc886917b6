/*
 * Builds the attractor influence section: an influence amount as a variant button, a combo for
 * where the influence comes from, and a check box to ignore occupant susceptibility, each
 * connected to its attractor property. testProps says whether a property set holds all three.
 */
package merlin.mv.gui;

import java.util.Set;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.guiUtil;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;

/** Effect: Attractor Influence. */
@SuppressWarnings("serial")
class SelectionEditorPanel$AttractorInfluenceSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	public SelectionEditorPanel$AttractorInfluenceSect(final MerlinData data) {
		// A null entry shows the translated "<mixed>" label with no description. Other entries
		// show their name and description as HTML.
		final guiComboBox<Attractor.InfluenceFrom> from_fld = guiUtil.newCombo(from -> (from == null ? new Pair<>(Intl.intl("<mixed>"), null) : new Pair<>(guiUtil.encodeToHtmlLabel(from.name), guiUtil.encodeToHtmlLabel(from.desc))), Attractor.InfluenceFrom.values());
		addConnection(new SelectionEditorPanel$ComboPropConn<>(new CompElementActions.DefProp(Attractor.ATTR_INFLUENCE_FROM), from_fld));

		// The influence editor is a percent field that starts at 100.0 and is bounded below by
		// zero, wrapped in a variant button titled "Influence".
		final VariantButton influence = new VariantButton<>(Intl.intl("Influence"), new UDVarEditor(ValueFields.udFld(100.0, DoubleVR.above(0.0, true), NonSI.PERCENT, UnitSystem.getType(10, true))));
		addConnection(new SelectionEditorPanel$VariantProp<>(new CompElementActions.DefProp<>(Attractor.ATTR_INFLUENCE), influence));

		final guiUtil.ScenarioComp ignore_occ_susc_lbl = SelectionEditorPanel.checkBoxOverride(this, Attractor.IGNORE_OCC_SUSC, false);
		addConnection(new SelectionEditorPanel$BoolPropConnection(new CompElementActions.DefProp(Attractor.IGNORE_OCC_SUSC), (guiMultiStateCheckBox) ignore_occ_susc_lbl.comp));

		final GridBagHelper h = new GridBagHelper(this);
		h.rowSpace = 1;
		// Rows are laid out influence first, then the source combo, then the check box, which
		// brings its own label.
		h.addRow(SelectionEditorPanel.lblOverride(this, Attractor.ATTR_INFLUENCE), influence, 1.0);
		h.addRow(SelectionEditorPanel.lblOverride(this, Attractor.ATTR_INFLUENCE_FROM), from_fld);
		h.addRow(ignore_occ_susc_lbl, 0);
	}

	public static boolean testProps(final Set<Object> props) {
		return props.contains(Attractor.ATTR_INFLUENCE) && props.contains(Attractor.ATTR_INFLUENCE_FROM) && props.contains(Attractor.IGNORE_OCC_SUSC);
	} 
}
