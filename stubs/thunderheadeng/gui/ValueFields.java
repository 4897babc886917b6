// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Builds the common {@link ValueField}s: integers, numbers and unit values, each optionally
 * limited to a range.
 */
public class ValueFields {
   private ValueFields() {
   }

   public static ValueField<Integer> intFld() {
      return new guiIntField(0);
   }

   public static ValueField<Integer> intFld(Predicate<? super Integer> range) {
      return new guiIntField(0, range);
   }

   public static ValueField<Integer> intFld(int value, Predicate<? super Integer> range) {
      return new guiIntField(value, range);
   }

   public static ValueField<Double> doubleFld() {
      return new guiDoubleField(0.0);
   }

   public static ValueField<Double> doubleFld(Predicate<? super Double> range) {
      return new guiDoubleField(0.0, range);
   }

   public static ValueField<Double> doubleFld(double value, Predicate<? super Double> range) {
      return new guiDoubleField(value, range);
   }

   /** A unit value field in the unit of the value. */
   public static ValueField<UnitDouble> udFld(UnitDouble value) {
      return new guiUnitDoubleField(value);
   }

   /** A unit value field, starting at 0, shown in the unit of the source. */
   public static ValueField<UnitDouble> udFld(IUnitSrc unitSrc) {
      return udFld(new UnitDouble(0, unitSrc.getUnit()), unitSrc);
   }

   public static ValueField<UnitDouble> udFld(UnitDouble value, IUnitSrc unitSrc) {
      return new guiUnitDoubleField(value, unitSrc, UnitDoubleVR.unbounded());
   }

   public static ValueField<UnitDouble> udFld(IUnitSrc unitSrc, UnitDoubleVR range) {
      return new guiUnitDoubleField(new UnitDouble(0, unitSrc.getUnit()), unitSrc, range);
   }

   public static ValueField<UnitDouble> udFld(Unit<?> unit, UnitDoubleVR range) {
      return udFld(new ConstantUnitSrc(unit), range);
   }

   public static ValueField<UnitDouble> udFld(UnitDouble value, UnitDoubleVR range) {
      return new guiUnitDoubleField(value, range);
   }

   /** A field starting at 0, with plain range bounds taken in the given unit. */
   public static ValueField<UnitDouble> udFld(Predicate<? super Double> range, Unit<?> unit) {
      return udFld(0.0, range, unit);
   }

   /** Plain range bounds are taken in the given unit. */
   public static ValueField<UnitDouble> udFld(double value, Predicate<? super Double> range, Unit<?> unit) {
      return udFld(value, range, unit, new ConstantUnitSrc(unit));
   }

   /** Plain range bounds are taken in the given unit; values are shown in the unit of the source. */
   public static ValueField<UnitDouble> udFld(double value, Predicate<? super Double> range, Unit<?> unit,
                                              IUnitSrc unitSrc) {
      final guiUnitDoubleField f = new guiUnitDoubleField(new UnitDouble(value, unit), unitSrc, null);
      f.setFilter(inUnit(range, unit));
      return f;
   }

   /** A filter of unit values that tests the value in a unit with a plain range. */
   static Predicate<UnitDouble> inUnit(Predicate<? super Double> range, Unit<?> unit) {
      return new Predicate<UnitDouble>() {
         @Override
         public boolean test(UnitDouble v) {
            return range.test(v.getValue(unit));
         }

         @Override
         public String toString() {
            return range + " " + unit;
         }
      };
   }

   /** The format of a field built here, to add aliases to it. */
   public static <T> AFormat<T> getFormat(ValueField<T> fld) {
      return fld.getFormat();
   }

   static UnitDoubleFormat udFormat(IUnitSrc src) {
      return new UnitDoubleFormat(src);
   }
}
