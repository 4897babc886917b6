// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.colorscheme;

import java.util.EventListener;

/**
 * Told when the current colour scheme changes.
 */
public interface ColorChangedListener extends EventListener {
   void colorChanged(ColorChangedEvent evt);
}
