// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field whose value is its text, and which remembers whether the user changed it.
 */
public class guiTextField extends guiField implements Modifiable, Validateable {
   private static final long serialVersionUID = 1L;

   private boolean d_modified = false;

   public guiTextField() {
      this("", 0);
   }

   public guiTextField(String text) {
      this(text, 0);
   }

   public guiTextField(int columns) {
      this("", columns);
   }

   public guiTextField(String text, int columns) {
      super();
      setFocusLostBehavior(PERSIST);
      setColumns(columns);
      setText(text);
      getDocument().addDocumentListener(new DocumentListener() {
         @Override
         public void insertUpdate(DocumentEvent e) {
            d_modified = true;
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            d_modified = true;
         }

         @Override
         public void changedUpdate(DocumentEvent e) {
            d_modified = true;
         }
      });
   }

   /** The text. */
   @Override
   public String getValue() {
      return getText();
   }

   /** Sets the text; the field counts as unmodified afterwards. */
   public void setValue(String value) {
      setText(value == null ? "" : value);
      d_modified = false;
   }

   @Override
   public boolean validateData(boolean showErrors, boolean other) {
      return true;
   }

   @Override
   public boolean isModified() {
      return d_modified;
   }

   @Override
   public void setModified(boolean modified) {
      d_modified = modified;
   }
}
