// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.text.ParseException;
import java.util.function.Predicate;

import thunderheadeng.gui.format.AFormat;

/**
 * A field that edits an integer, optionally limited to a range.
 */
public class guiIntField extends ValueField<Integer> {
   private static final long serialVersionUID = 1L;

   /** Plain decimal integers. */
   public static class IntFormat extends AFormat<Integer> {
      private static final long serialVersionUID = 1L;

      @Override
      protected Integer parse(String input) throws ParseException {
         try {
            return Integer.valueOf(input.trim());
         } catch (NumberFormatException e) {
            throw new ParseException("Not an integer: " + input, 0);
         }
      }

      @Override
      protected String toString(Integer value) {
         return value == null ? "" : value.toString();
      }
   }

   public guiIntField() {
      this(0);
   }

   public guiIntField(int value) {
      super(new IntFormat(), value);
      setColumns(6);
   }

   public guiIntField(Predicate<? super Integer> range) {
      this(0, range);
   }

   public guiIntField(int value, Predicate<? super Integer> range) {
      this(value);
      setValueRange(range);
   }

   /** Only integers in the range can be entered. */
   public void setValueRange(Predicate<? super Integer> range) {
      setFilter(range);
   }
}
