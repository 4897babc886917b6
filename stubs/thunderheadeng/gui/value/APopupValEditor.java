// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

import javax.swing.JButton;

import thunderheadeng.gui.guiDialog;

/**
 * A value editor shown as a short description that opens a dialog to edit the value.
 */
public abstract class APopupValEditor<T> extends AValEditor<T> {
   private static final long serialVersionUID = 1L;

   protected APopupValEditor(Class<?> type) {
      super(type);
   }

   /**
    * Labels the buttons of the editing dialog: its OK button applies the edited value.
    */
   protected void applyButtonLabels(guiDialog dlg) {
      final JButton ok = dlg.getButton(guiDialog.OK);
      if (ok != null)
         ok.setText("Apply");
   }
}
