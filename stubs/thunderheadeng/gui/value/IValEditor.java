// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;

/**
 * An editor of one value of a type. A live editor changes its value as the user edits; a
 * non-live one keeps the edits until {@link #commit(Mediator)}, and meanwhile describes them with
 * {@link #formatNonLiveValue()}. Changes are reported as "value" property changes.
 */
public interface IValEditor<T> {
   /** Property reported when the value changes. */
   String VALUE = "value";

   Class<T> getType();

   T getValue();

   void setValue(T value);

   boolean isLive();

   String formatNonLiveValue();

   /** Makes the value from the edits, in the given domain, and returns it. */
   <DomainT extends Mediator> T commit(DomainT domain);

   JComponent getComponent();

   /** Adds the editor's controls to a form row. */
   void add(GridBagHelper helper);

   default void addListener(String name, PropertyChangeListener listener) {
      getComponent().addPropertyChangeListener(name, listener);
   }

   default void removeListener(String name, PropertyChangeListener listener) {
      getComponent().removePropertyChangeListener(name, listener);
   }

   default PropertyChangeListener[] getListeners(String name) {
      return getComponent().getPropertyChangeListeners(name);
   }

   /** Listens for changes of the value. */
   default void addValueListener(PropertyChangeListener listener) {
      addListener(VALUE, listener);
   }

   default void removeValueListener(PropertyChangeListener listener) {
      removeListener(VALUE, listener);
   }
}
