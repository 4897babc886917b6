/*
 * Root finder for the egress group combo. The active floor is the single root and is itself listed
 * as a selectable node. The filter accepts every composite, so nothing under that floor is
 * filtered out.
 */
package merlin.mv.gui;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.gui.NodeComboModel;

import thunderheadeng.util.Predicates;

class SelectionEditorPanel$EgressNodeComboModel$RootFinder implements NodeComboModel.RootFinder<GeomComposite> {
   @Override
   public Collection<? extends GeomComposite<?>> getRoots(MerlinData data) {
      return Arrays.asList(new Floor[] {data.activeFloor()});
   }
   
   @Override
   public boolean includeRoot() {
      return true;
   }

   @Override
   public Predicate<? super GeomComposite> getFilter(MerlinData data) {
      return Predicates.alwaysTrue();
   }
}
