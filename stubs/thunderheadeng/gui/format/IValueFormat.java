// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.format;

import java.text.Format;

/**
 * A text format for the values of one type, with optional aliases (texts that stand for given
 * values).
 */
public interface IValueFormat<T> {
   /** Whether some values are shown as, and parsed from, alias texts. */
   boolean hasAliasedValues();

   /** This format as a {@link Format}. */
   Format get();
}
