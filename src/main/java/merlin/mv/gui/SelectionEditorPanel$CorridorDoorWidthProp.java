/*
 * Connects the corridor width property to the editor and changes only how undo state is saved. The
 * selection is first reduced to the elements that define the property locally. Those that can be
 * restored then get one restore entry.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**	Width property of a corridor; records restorable state for undo before setting it. */
class SelectionEditorPanel$CorridorDoorWidthProp extends CompElementActions.DefProp<UnitDouble> {
	public SelectionEditorPanel$CorridorDoorWidthProp() { super(EgressCorridor.WIDTH); }
	
	@Override protected void saveState(MerlinData data, Object prop,
			Collection<? extends ICompElement> objs, UnitDouble newVal)
	{
		Collection<? extends ICompElement> topDoors =
			CompElementActions.flattenToLocallyDefined(prop, objs);
		// The filter drops elements that are not IRestorable, so they get no undo entry.
		Undo.insertUndoEntry_restore(data, theUtil.filter(topDoors, IRestorable.class));
	}
}
