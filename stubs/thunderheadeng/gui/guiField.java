// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.JFormattedTextField;

/**
 * Base of the text fields of this library (plain text and formatted values alike).
 */
public class guiField extends JFormattedTextField {
   private static final long serialVersionUID = 1L;

   public guiField() {
      super();
   }

   public guiField(AbstractFormatterFactory factory, Object value) {
      super(factory, value);
   }
}
