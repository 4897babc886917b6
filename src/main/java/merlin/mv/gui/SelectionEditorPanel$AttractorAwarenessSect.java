/*
 * Builds the attractor awareness section: a combo for the awareness method, a radius field, a room
 * chooser and an editor for the awareness criteria. Each input is registered as a connection to
 * its attractor property. One extra connection on the same combo shows only the radius row or the
 * rooms row that matches the current method. testProps tells whether a property set holds all
 * three of the radius, awareness and rooms properties.
 */
package merlin.mv.gui;

import java.util.Set;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;

/** Effect: Attractor Awareness. */
@SuppressWarnings("serial")
class SelectionEditorPanel$AttractorAwarenessSect extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 1L;

	public SelectionEditorPanel$AttractorAwarenessSect(final MerlinData data) {
		// A null entry is labelled with the translated "<mixed>" text and has no description.
		// Other entries show their name and description as HTML.
		final guiComboBox<Attractor.Awareness> awareness_fld = guiUtil.newCombo(awareness -> (awareness == null ? new Pair<>(Intl.intl("<mixed>"), null) : new Pair<>(guiUtil.encodeToHtmlLabel(awareness.name), guiUtil.encodeToHtmlLabel(awareness.desc))), Attractor.Awareness.values());
		addConnection(new SelectionEditorPanel$ComboPropConn<>(new CompElementActions.DefProp(Attractor.AWARENESS), awareness_fld));

		final guiUtil.ScenarioComp radius_lbl = SelectionEditorPanel.lblOverride(this, Attractor.INFLUENCE_RADIUS);
		// The radius is entered in meters, with zero as its lower bound.
		final MerlinUDF radius_fld = new MerlinUDF(0, UnitDoubleVR.above(0.0, SI.METER, false));
		addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(Attractor.INFLUENCE_RADIUS), radius_fld));

		final guiUtil.ScenarioComp rooms_lbl = SelectionEditorPanel.lblOverride(this, Attractor.ROOMS);
		final RoomChooser rooms_fld = new RoomChooser(data);
		addConnection(new SelectionEditorPanel$SetPropConnection<>(Attractor.ROOMS, rooms_fld));

		// This second connection on the awareness combo only toggles the radius and rooms rows. It
		// is handed their labels and fields, so those must already be built.
		addConnection(new SelectionEditorPanel$AttractorAwarenessSect$1(this, new CompElementActions.DefProp<>(Attractor.AWARENESS), awareness_fld, radius_lbl, radius_fld, rooms_lbl, rooms_fld));

		final GridBagHelper h = new GridBagHelper(this);
		h.rowSpace = 1;
		h.addRow(SelectionEditorPanel.lblOverride(this, Attractor.AWARENESS), awareness_fld, 1.0);
		h.addRow(radius_lbl, radius_fld, 1.0);
		h.addRow(rooms_lbl, rooms_fld, 1.0);
		SelectionEditorPanel.addValueEditor(this, data, h, Attractor.AWARENESS_CRITERIA, true);
	}

	public static boolean testProps(final Set<Object> props) {
		return props.contains(Attractor.INFLUENCE_RADIUS) && props.contains(Attractor.AWARENESS) && props.contains(Attractor.ROOMS);
	} 
}
