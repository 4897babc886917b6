// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * A field that edits a {@link UnitDouble}, shown in the unit of a unit source and optionally
 * limited to a range.
 */
public class guiUnitDoubleField extends ValueField<UnitDouble> {
   private static final long serialVersionUID = 1L;

   /** A range as a filter; its text is the range's own. */
   static final class RangeFilter implements Predicate<UnitDouble> {
      private final UnitDoubleVR d_range;

      RangeFilter(UnitDoubleVR range) {
         d_range = range;
      }

      @Override
      public boolean test(UnitDouble v) {
         return d_range.isValid(v);
      }

      @Override
      public String toString() {
         return String.valueOf(d_range);
      }
   }

   public guiUnitDoubleField(Unit<?> unit) {
      this(new UnitDouble(0, unit), UnitDoubleVR.unbounded());
   }

   public guiUnitDoubleField(Unit<?> unit, UnitDoubleVR range) {
      this(new UnitDouble(0, unit), range);
   }

   public guiUnitDoubleField(UnitDouble value) {
      this(value, UnitDoubleVR.unbounded());
   }

   public guiUnitDoubleField(UnitDouble value, UnitDoubleVR range) {
      this(value, new ConstantUnitSrc(value.getUnit()), range);
   }

   public guiUnitDoubleField(UnitDouble value, IUnitSrc unitSrc, UnitDoubleVR range) {
      super(new UnitDoubleFormat(unitSrc), value);
      setColumns(8);
      setValueRange(range);
   }

   /** Only values in the range can be entered; null lifts the restriction. */
   public void setValueRange(UnitDoubleVR range) {
      setFilter(range == null ? null : new RangeFilter(range));
   }

   /** The unit values are shown in. */
   public Unit<?> getUnit() {
      return ((UnitDoubleFormat)getFormat()).getUnit();
   }
}
