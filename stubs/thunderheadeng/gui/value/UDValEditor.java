// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.units.UnitDouble;

/**
 * A value editor of a {@link UnitDouble}, made of a unit value field.
 */
public class UDValEditor extends ValueFieldEditor<UnitDouble> {
   private static final long serialVersionUID = 1L;

   public UDValEditor(guiFormattedFld<UnitDouble> field) {
      super(UnitDouble.class, field);
   }
}
