/*
 * Lays out the editor for a go-to-current-attractor step: tracking mode, arrival radius, and what
 * to do when the target is unreachable. Each control sits beside a label that lblOverride makes
 * for its property, and each is bound through a DefProp on that same property. The property key
 * used in a row must therefore match the one in its connection.
 */
package merlin.mv.gui;

import merlin.actions.CompElementActions;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.gui.MerlinValueFields;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

class SelectionEditorPanel$GotoCurrentAttractorSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	public SelectionEditorPanel$GotoCurrentAttractorSect() {
		guiComboBox trackingCBox = guiUtil.newEnumCombo(GotoCurrentAttractor.Tracking.class);
		// The radius is entered in metres, starts at 0.0 and is checked with DoubleVR.above(0.0,
		// true).
		ValueField radiusFld = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER,
				0);
		guiComboBox targetUnreachableCBox = guiUtil.newEnumCombo(GotoCurrentAttractor.TargetUnreachable.class);

		GridBagHelper gbh = SelectionEditorPanel.newHelper(this);

		gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoCurrentAttractor.PROP_TRACKING), trackingCBox, 1.0);
		gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoCurrentAttractor.PROP_ARRIVAL_RADIUS), radiusFld, 1.0);
		gbh.addRow(SelectionEditorPanel.lblOverride(this, GotoCurrentAttractor.PROP_UNREACHABLE), targetUnreachableCBox, 1.0);

		// Connections are registered in the same order as the rows, one per control; the radius
		// connection passes UnitDouble.class as its value type.
		addConnection(
				new SelectionEditorPanel$ComboPropConn<GotoCurrentAttractor.Tracking>(
						new CompElementActions.DefProp<GotoCurrentAttractor.Tracking>(GotoCurrentAttractor.PROP_TRACKING),
						trackingCBox));

		addConnection(new SelectionEditorPanel$ValueFieldPropConn<UnitDouble>(
				new CompElementActions.DefProp<UnitDouble>(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS), radiusFld,
				UnitDouble.class));

		addConnection(new SelectionEditorPanel$ComboPropConn<GotoCurrentAttractor.TargetUnreachable>(
				new CompElementActions.DefProp<GotoCurrentAttractor.TargetUnreachable>(
						GotoCurrentAttractor.PROP_UNREACHABLE),
				targetUnreachableCBox));

	}
}
