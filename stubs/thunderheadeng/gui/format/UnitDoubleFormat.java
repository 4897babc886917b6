// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * Shows a {@link UnitDouble} as a number in the unit of a unit source followed by the unit
 * ("1.5 m"). Parses a number, optionally followed by a unit; a number alone is taken in the
 * unit of the source, another compatible unit is converted.
 */
public class UnitDoubleFormat extends AFormat<UnitDouble> {
   private static final long serialVersionUID = 1L;

   private final IUnitSrc d_unitSrc;
   private final int d_digits;

   public UnitDoubleFormat(IUnitSrc unitSrc) {
      this(unitSrc, 6);
   }

   public UnitDoubleFormat(IUnitSrc unitSrc, int maxFractionDigits) {
      d_unitSrc = unitSrc;
      d_digits = maxFractionDigits;
   }

   public UnitDoubleFormat(Unit<?> unit) {
      this(new ConstantUnitSrc(unit));
   }

   /** The source of the unit values are shown in. */
   public IUnitSrc getUnitType() {
      return d_unitSrc;
   }

   public Unit<?> getUnit() {
      return d_unitSrc.getUnit();
   }

   private DecimalFormat numberFormat() {
      final DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
      f.setMaximumFractionDigits(d_digits);
      f.setGroupingUsed(false);
      return f;
   }

   private static String unitText(Unit<?> u) {
      if (u == null || u.equals(Unit.ONE))
         return "";
      final String s = u.toString();
      return s == null ? "" : s;
   }

   @Override
   protected String toString(UnitDouble value) {
      if (value == null)
         return "";
      final Unit<?> unit = getUnit();
      final double v = unit == null ? value.getRawValue() : value.getValue(unit);
      if (Double.isInfinite(v))
         return (v < 0 ? "-" : "") + "\u221e";
      if (Double.isNaN(v))
         return "NaN";
      final String u = unitText(unit);
      return u.isEmpty() ? numberFormat().format(v) : numberFormat().format(v) + " " + u;
   }

   @Override
   protected UnitDouble parse(String input) throws ParseException {
      final String text = input.trim();
      if (text.isEmpty())
         throw new ParseException("A value is required", 0);
      final Unit<?> unit = getUnit();
      final ParsePosition pos = new ParsePosition(0);
      final Number n = numberFormat().parse(text, pos);
      if (n == null)
         throw new ParseException("Not a number: " + text, pos.getErrorIndex());
      final String rest = text.substring(pos.getIndex()).trim();
      if (rest.isEmpty() || rest.equals(unitText(unit)))
         return new UnitDouble(n.doubleValue(), unit);
      final Unit<?> given;
      try {
         given = Unit.valueOf(rest);
      } catch (RuntimeException e) {
         throw new ParseException("Unknown unit: " + rest, pos.getIndex());
      }
      if (given == null || unit != null && !given.isCompatible(unit))
         throw new ParseException("Incompatible unit: " + rest, pos.getIndex());
      final UnitDouble ud = new UnitDouble(n.doubleValue(), given);
      return unit == null ? ud : ud.convert(unit);
   }
}
