// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;

/**
 * Ties the enabled state of components to the state of a check box or radio button.
 * <p>
 * {@link #link(AbstractButton, Component...)} enables the components while the button is
 * selected. {@link #link2(AbstractButton, boolean, Component...)} does the same for the given
 * state and combines: a component linked to several buttons is enabled only while every one of
 * them is enabled and in its enabling state, so links can be chained.
 */
public class LinkStatus {
   private static final class Link {
      final AbstractButton ctrl;
      final boolean whenSelected;

      Link(AbstractButton ctrl, boolean whenSelected) {
         this.ctrl = ctrl;
         this.whenSelected = whenSelected;
      }

      boolean satisfied() {
         return ctrl.isEnabled() && ctrl.isSelected() == whenSelected;
      }
   }

   private static final Map<Component, List<Link>> s_links = new WeakHashMap<>();
   private static final Map<AbstractButton, List<Component>> s_dependents = new WeakHashMap<>();

   private LinkStatus() {
   }

   /** Enables the components only while the button is selected. */
   public static void link(AbstractButton ctrl, Component... comps) {
      link2(ctrl, true, comps);
   }

   /** Enables the components only while the button is selected (and enabled). */
   public static void link2(AbstractButton ctrl, Component... comps) {
      link2(ctrl, true, comps);
   }

   /** Enables the components only while the button is enabled and its selection equals the flag. */
   public static synchronized void link2(AbstractButton ctrl, boolean whenSelected, Component... comps) {
      List<Component> deps = s_dependents.get(ctrl);
      if (deps == null) {
         deps = new ArrayList<>();
         s_dependents.put(ctrl, deps);
         ctrl.addItemListener(e -> update(ctrl));
         ctrl.addPropertyChangeListener("enabled", e -> update(ctrl));
      }
      for (Component c : comps) {
         if (c == null)
            continue;
         deps.add(c);
         s_links.computeIfAbsent(c, k -> new ArrayList<>()).add(new Link(ctrl, whenSelected));
         sync(c);
      }
   }

   private static synchronized void update(AbstractButton ctrl) {
      final List<Component> deps = s_dependents.get(ctrl);
      if (deps == null)
         return;
      for (Component c : new ArrayList<>(deps))
         sync(c);
   }

   private static void sync(Component c) {
      boolean enabled = true;
      for (Link l : s_links.getOrDefault(c, new ArrayList<>()))
         enabled &= l.satisfied();
      setEnabled(c, enabled);
   }

   private static void setEnabled(Component c, boolean enabled) {
      c.setEnabled(enabled);
      if (c instanceof javax.swing.JPanel || c instanceof javax.swing.Box) {
         for (Component child : ((Container)c).getComponents()) {
            // A child with links of its own keeps them as well.
            if (s_links.containsKey(child)) {
               boolean en = enabled;
               for (Link l : s_links.get(child))
                  en &= l.satisfied();
               setEnabled(child, en);
            } else {
               setEnabled(child, enabled);
            }
         }
      }
   }
}
