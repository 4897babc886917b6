// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

/**
 * A {@link DlgListener} that does nothing; subclasses override the buttons they care about.
 */
public abstract class AbstractDlgListener implements DlgListener {
   @Override
   public void okPressed() {
   }

   @Override
   public void applyPressed() {
   }

   @Override
   public void cancelPressed() {
   }

   @Override
   public void closePressed() {
   }

   @Override
   public void resetPressed() {
   }

   @Override
   public void helpPressed() {
   }
}
