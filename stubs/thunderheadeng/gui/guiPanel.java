// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A JPanel that validates and tracks modification of the fields inside it, and holds the named
 * row groups that a {@link GridBagHelper} gathers.
 */
public class guiPanel extends JPanel implements Validateable, Modifiable {
   private static final long serialVersionUID = 1L;

   private boolean d_modified = false;
   private final Map<String, ComponentGroup2> d_groups = new LinkedHashMap<>();
   /** Controls of this panel report edits here; any edit marks the panel modified. */
   protected final Comm d_comm = new Comm();

   public guiPanel() {
      super();
      listenToComm();
   }

   public guiPanel(LayoutManager layout) {
      super(layout);
      listenToComm();
   }

   @SuppressWarnings("deprecation")
   private void listenToComm() {
      d_comm.addObserver((o, arg) -> d_modified = true);
   }

   /** The channel through which this panel's controls report edits. */
   public Comm getComm() {
      return d_comm;
   }

   /**
    * Validates every visible {@link Validateable} inside this panel, stopping at the first that
    * fails. A hidden panel holds nothing to validate.
    */
   @Override
   public boolean validateData(boolean showErrors, boolean other) {
      return !isVisible() || validateChildren(this, showErrors, other);
   }

   static boolean validateChildren(Container c, boolean showErrors, boolean other) {
      for (Component child : c.getComponents()) {
         if (!child.isVisible())
            continue;
         if (child instanceof Validateable) {
            if (!((Validateable)child).validateData(showErrors, other))
               return false;
         } else if (child instanceof Container) {
            if (!validateChildren((Container)child, showErrors, other))
               return false;
         }
      }
      return true;
   }

   /** True when this panel or a {@link Modifiable} inside it was changed. */
   @Override
   public boolean isModified() {
      return d_modified || anyModified(this);
   }

   static boolean anyModified(Container c) {
      for (Component child : c.getComponents()) {
         if (child instanceof Modifiable) {
            if (((Modifiable)child).isModified())
               return true;
         } else if (child instanceof Container && anyModified((Container)child)) {
            return true;
         }
      }
      return false;
   }

   /** Sets the flag of this panel and of every {@link Modifiable} inside it. */
   @Override
   public void setModified(boolean modified) {
      d_modified = modified;
      setModified(this, modified);
   }

   static void setModified(Container c, boolean modified) {
      for (Component child : c.getComponents()) {
         if (child instanceof Modifiable)
            ((Modifiable)child).setModified(modified);
         else if (child instanceof Container)
            setModified((Container)child, modified);
      }
   }

   void putGroup(ComponentGroup2 group) {
      d_groups.put(group.getName(), group);
   }

   /** The group a {@link GridBagHelper} gathered under this name, or null. */
   public ComponentGroup2 getGroup(String name) {
      return d_groups.get(name);
   }

   /** Shows or hides the components of a named group. */
   public void setGroupVisible(String name, boolean visible) {
      final ComponentGroup2 g = d_groups.get(name);
      if (g != null) {
         g.setVisible(visible);
         revalidate();
         repaint();
      }
   }

   /** Enables or disables the components of a named group. */
   public void setGroupEnabled(String name, boolean enabled) {
      final ComponentGroup2 g = d_groups.get(name);
      if (g != null)
         g.setEnabled(enabled);
   }
}
