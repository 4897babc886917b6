// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.colorscheme;

import java.util.EventObject;

/**
 * Tells that the current colour scheme of a {@link ColorMgr} changed.
 */
public class ColorChangedEvent extends EventObject {
   private static final long serialVersionUID = 1L;

   private final transient ColorScheme d_scheme;

   public ColorChangedEvent(ColorMgr source, ColorScheme scheme) {
      super(source);
      d_scheme = scheme;
   }

   public ColorMgr getManager() {
      return (ColorMgr)getSource();
   }

   /** The scheme now current. */
   public ColorScheme getScheme() {
      return d_scheme;
   }
}
