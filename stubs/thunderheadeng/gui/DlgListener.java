// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

/**
 * Told which button of a {@link guiDialog} was pressed.
 */
public interface DlgListener {
   void okPressed();

   void applyPressed();

   void cancelPressed();

   void closePressed();

   void resetPressed();

   void helpPressed();
}
