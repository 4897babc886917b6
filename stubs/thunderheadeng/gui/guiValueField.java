// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import thunderheadeng.gui.format.AFormat;

/**
 * A formatted field for one value type; see {@link guiFormattedFld}.
 */
public class guiValueField<T> extends guiFormattedFld<T> {
   private static final long serialVersionUID = 1L;

   public guiValueField() {
      super();
   }

   public guiValueField(AbstractFormatterFactory factory, Object value) {
      super(factory, value);
   }

   public guiValueField(AFormat<T> format, T value) {
      super(format, value);
   }

   public guiValueField(AFormat<T> format, T value, boolean nullAllowed) {
      super(format, value, nullAllowed);
   }
}
