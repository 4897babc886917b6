/*
 * Edits the width, flowrate and state of the top or bottom door of corridors. bind clones each
 * corridor and binds the field connections to the clone's door, so edits change only copies. save
 * records an undo entry for the door property, then sets each corridor's door property to its
 * edited copy, matched by position. release drops the copies.
 */
package merlin.mv.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor$DoorInfo;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.util.theUtil;

/** Simple corridor door editing panel
 */
class SelectionEditorPanel$CorridorDoorPnl extends SelectionEditorPanel$EditorPanel {
	private static final long serialVersionUID = 2279557250990357514L;
	private final Object d_doorProp;
	private List<ICompElement> d_boundDoors;

	public SelectionEditorPanel$CorridorDoorPnl(final Object doorProp) {
		d_doorProp = doorProp;
		final guiUnitDoubleField widthField = new MerlinUDF(6);

		// The width field can show the stair-width marker value by a named label instead of a
		// number.
		widthField.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, Intl.intl("STAIR_WIDTH"));
		addConnection(new SelectionEditorPanel$UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor$DoorInfo.WIDTH), widthField));

		GridBagHelper b = new GridBagHelper(this);
		b.addRow(new Object[] {
			EgressCorridor$DoorInfo.WIDTH.getNameWithColon(), widthField,
			0, 1.0
		});
		SelectionEditorPanel.addFlowrate(this, b);
		SelectionEditorPanel.addCorridorDoorState(this, b);
		b.finalizeRows();
	}

	@Override
	public void bind(final Collection<ICompElement> objs) {
		// The door list is built in the order of the filtered corridors; save depends on filtering
		// the same objects in the same order so that index i matches corridor i.
		d_boundDoors = new ArrayList<>();
		for (final EgressCorridor corr: theUtil.filter(objs, EgressCorridor.class)) {
			// Get the proper door "clone"
			final EgressCorridor corr2 = (EgressCorridor) corr.clone();
			// Any door property other than TOP_DOOR selects the bottom door.
			final EgressCorridor$DoorInfo door = d_doorProp == EgressCorridor.TOP_DOOR ? corr2.getTopDoor() : corr2.getBottomDoor();

			d_boundDoors.add(door);
		}
		super.bind(d_boundDoors);
	}

	public void save(final MerlinData data, final Collection<ICompElement> objs) {
		// Without a prior bind, or after release, there are no edited doors to save.
		if (d_boundDoors == null)
			return;

		final Collection<EgressCorridor> corrs = theUtil.filter(objs, EgressCorridor.class);
		// The undo entry is inserted before any corridor is modified so the old door values can be
		// restored.
		Undo.insertUndoEntry_propRestore(data, corrs, d_doorProp);

		assert corrs.size() == d_boundDoors.size();
		int idx = 0;
		for (final EgressCorridor corr: corrs)
			corr.setProperty(d_doorProp, d_boundDoors.get(idx++));
	}

	@Override
	public void release() {
		super.release();
		// Dropping the copies makes a later save do nothing until bind is called again.
		d_boundDoors = null;
	}
}
