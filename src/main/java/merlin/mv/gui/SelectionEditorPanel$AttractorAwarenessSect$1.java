/*
 * Keeps the radius and rooms inputs of the attractor awareness section in step with the chosen
 * awareness method. It holds the two labels and two fields it toggles. Writing the property is
 * left to the separate combo connection on the same box. This connection only reads the current
 * awareness when it is initialized from the selection, and sets visibility from that value.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiComboBox;

/** Connection for the AWARENESS property.
 *
 *  When the awareness method is changed, this shows the radius or rooms fields to match. */
class SelectionEditorPanel$AttractorAwarenessSect$1 extends SelectionEditorPanel$ASinglePropConnection<guiComboBox<Attractor.Awareness>> {
	final guiUtil.ScenarioComp radiusLbl;
	final MerlinUDF radiusFld;
	final guiUtil.ScenarioComp roomsLbl;
	final RoomChooser roomsChooser;

	SelectionEditorPanel$AttractorAwarenessSect$1(final SelectionEditorPanel$AttractorAwarenessSect sect,
			final Object prop,
			final guiComboBox comp,
			final guiUtil.ScenarioComp radiusLbl,
			final MerlinUDF radiusFld,
			final guiUtil.ScenarioComp roomsLbl,
			final RoomChooser roomsChooser) {
		super(prop,comp);
		this.radiusLbl = radiusLbl;
		this.radiusFld = radiusFld;
		this.roomsLbl = roomsLbl;
		this.roomsChooser = roomsChooser;
	}

	@Override
	public void setProp(final Object prop,
			final Collection<? extends ICompElement> objs,
			final guiComboBox<Attractor.Awareness> comp) {
		// nothing to set; this connection only updates the visibility of the fields
	}

	@Override
	public void initFromProp(final Object prop0,
			final Collection<? extends ICompElement> objs,
			final guiComboBox<Attractor.Awareness> comp) {
		final CompElementActions.IObjectProp prop = (CompElementActions.IObjectProp) prop0;

		final Object value = prop.get(MerlinApp.getApp().getData(), objs);

		// LINE_OF_SIGHT shows the radius row and ROOMS shows the rooms row. Any other value,
		// including one that is not an Awareness at all, hides both. For example, ROOMS gives
		// los_vis false and rooms_vis true.
		final boolean los_vis = value instanceof Attractor.Awareness && value == Attractor.Awareness.LINE_OF_SIGHT;
		radiusLbl.setVisible(los_vis);
		radiusFld.setVisible(los_vis);

		final boolean rooms_vis = value instanceof Attractor.Awareness && value == Attractor.Awareness.ROOMS;
		roomsLbl.setVisible(rooms_vis);
		roomsChooser.setVisible(rooms_vis);
	}
}
