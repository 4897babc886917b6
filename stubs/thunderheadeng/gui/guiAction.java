// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import thunderheadeng.util.IPropertySet;

/**
 * An action with a name, an optional icon and an optional handler run when it is performed.
 */
public class guiAction extends AbstractAction {
   private static final long serialVersionUID = 1L;

   private final ActionListener d_handler;

   public guiAction(String name) {
      this(name, null, null);
   }

   public guiAction(String name, Icon icon) {
      this(name, icon, null);
   }

   public guiAction(String name, ActionListener handler) {
      this(name, null, handler);
   }

   public guiAction(String name, Icon icon, ActionListener handler) {
      super(name, icon);
      d_handler = handler;
   }

   public String getName() {
      return (String)getValue(NAME);
   }

   public void setName(String name) {
      putValue(NAME, name);
   }

   public void setToolTip(String tip) {
      putValue(SHORT_DESCRIPTION, tip);
   }

   public void setIcon(Icon icon) {
      putValue(SMALL_ICON, icon);
   }

   /** Keeps a typed value with the action (as one of its values). */
   public <T> void set(IPropertySet.Prop<T> prop, T value) {
      putValue(String.valueOf(prop.key), value);
   }

   /** A typed value kept with {@link #set(IPropertySet.Prop, Object)}, or the property's default. */
   @SuppressWarnings("unchecked")
   public <T> T get(IPropertySet.Prop<T> prop) {
      final Object v = getValue(String.valueOf(prop.key));
      return v != null ? (T)v : prop.defVal;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      if (d_handler != null)
         d_handler.actionPerformed(e);
   }
}
