/*
 * Door-width property action whose saveState records a restore-style undo entry for the elements
 * that a change of the named property touches.
 */
package merlin.mv.gui;

import java.util.Collection;

import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

class SelectionEditorPanel$DoorWidthProp extends CompElementActions.DefProp<UnitDouble> {
   public SelectionEditorPanel$DoorWidthProp(Object p_name) {
      super(p_name);
   }

   /**
    * Elements that are locally defined for txtName but do not implement IRestorable are dropped by
    * the filter and get no restore entry; the value argument plays no part here.
    */
   @Override
   protected void saveState(MerlinData data, Object txtName, Collection<? extends ICompElement> objs, UnitDouble value) {
      // Save restorable state for every locally defined element affected by the change.
      Undo.insertUndoEntry_restore(data,
            theUtil.filter(CompElementActions.flattenToLocallyDefined(txtName, objs), IRestorable.class));
   }
}
