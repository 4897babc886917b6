// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.dialogs;

import java.util.Collection;
import java.util.Map;

import javax.swing.KeyStroke;

import thunderheadeng.util.Pair;

/**
 * The application side of {@link CustomKeyAcceleratorDlg}: the actions by id, their current and
 * default keys, and where the edited keys are stored.
 */
public interface CustomKeyAcceleratorDlg$ICustomKeyUIHelper {
   KeyStroke getKeyStrokeForID(String id);

   KeyStroke getDefaultKeyStrokeForID(String id);

   String getActionNameForID(String id);

   String getTooltipForID(String id);

   /** Stores the keys of all actions (ids missing take their defaults). */
   void saveToActionMap(Map<String, KeyStroke> shortcuts);

   /** The tabs: a label and the action ids shown on it. */
   Collection<Pair<String, Collection<String>>> getTabStrings();
}
