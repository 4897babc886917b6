// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.format;

/**
 * The text itself is the value.
 */
public class StringFormat extends AFormat<String> {
   private static final long serialVersionUID = 1L;

   public StringFormat() {
   }

   @Override
   protected String parse(String input) {
      return input;
   }

   @Override
   protected String toString(String value) {
      return value == null ? "" : value;
   }
}
