// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.function.Predicate;

import thunderheadeng.gui.format.AFormat;

/**
 * A field that edits a plain number, optionally limited to a range.
 */
public class guiDoubleField extends ValueField<Double> {
   private static final long serialVersionUID = 1L;

   /** Decimal numbers with up to ten fraction digits. */
   public static class DoubleFormat extends AFormat<Double> {
      private static final long serialVersionUID = 1L;

      @Override
      protected Double parse(String input) throws ParseException {
         try {
            return Double.valueOf(input.trim());
         } catch (NumberFormatException e) {
            throw new ParseException("Not a number: " + input, 0);
         }
      }

      @Override
      protected String toString(Double value) {
         if (value == null)
            return "";
         if (value.isNaN() || value.isInfinite())
            return value.toString();
         final DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
         f.setMaximumFractionDigits(10);
         f.setGroupingUsed(false);
         return f.format(value);
      }
   }

   public guiDoubleField() {
      this(0.0);
   }

   public guiDoubleField(double value) {
      super(new DoubleFormat(), value);
      setColumns(6);
   }

   public guiDoubleField(Predicate<? super Double> range) {
      this(0.0, range);
   }

   public guiDoubleField(double value, Predicate<? super Double> range) {
      this(value);
      setValueRange(range);
   }

   /** Only numbers in the range can be entered. */
   public void setValueRange(Predicate<? super Double> range) {
      setFilter(range);
   }
}
