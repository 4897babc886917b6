// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.util.function.Predicate;

import thunderheadeng.gui.format.AFormat;

/**
 * A field that edits one typed value; {@link ValueFields} builds the common kinds.
 */
public class ValueField<T> extends guiValueField<T> {
   private static final long serialVersionUID = 1L;

   public ValueField(AbstractFormatterFactory factory, Object value) {
      super(factory, value);
   }

   public ValueField(AFormat<T> format, T value) {
      super(format, value);
   }

   public ValueField(AFormat<T> format, T value, Predicate<? super T> filter) {
      super(format, value);
      setFilter(filter);
   }
}
