// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named set of components that are shown, hidden, enabled or disabled together.
 */
public class ComponentGroup2 {
   private final String d_name;
   private final List<Component> d_comps = new ArrayList<>();

   public ComponentGroup2(String name) {
      d_name = name;
   }

   public String getName() {
      return d_name;
   }

   public void add(Component c) {
      if (c != null && !d_comps.contains(c))
         d_comps.add(c);
   }

   public List<Component> getComponents() {
      return Collections.unmodifiableList(d_comps);
   }

   public void setVisible(boolean visible) {
      for (Component c : d_comps)
         c.setVisible(visible);
   }

   public void setEnabled(boolean enabled) {
      for (Component c : d_comps)
         c.setEnabled(enabled);
   }
}
