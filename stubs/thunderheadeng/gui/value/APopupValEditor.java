// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;

import thunderheadeng.gui.guiDialog;

/**
 * A value editor shown as a short description that opens a dialog to edit the value. The texts
 * of that dialog's buttons can be set beforehand.
 */
public abstract class APopupValEditor<T> extends AValEditor<T> {
   private static final long serialVersionUID = 1L;

   private final Map<Integer, String> d_buttonLabels = new LinkedHashMap<>();

   protected APopupValEditor(Class<?> type) {
      super(type);
   }

   /**
    * Sets the text of a button of the editing dialog.
    *
    * @param id the button id (as in {@link guiDialog})
    * @param label the text, or null for the default
    */
   public void setButtonLabel(int id, String label) {
      if (label != null)
         d_buttonLabels.put(id, label);
      else
         d_buttonLabels.remove(id);
   }

   public String getButtonLabel(int id) {
      return d_buttonLabels.get(id);
   }

   /** Gives the buttons of the editing dialog the texts set with {@link #setButtonLabel}. */
   protected void applyButtonLabels(guiDialog dlg) {
      d_buttonLabels.forEach((id, label) -> {
         final JButton b = dlg.getButton(id);
         if (b != null)
            b.setText(label);
      });
   }
}
