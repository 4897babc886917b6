// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiPanel;

/**
 * Base of the panel value editors. A subclass shows a value in its controls
 * ({@link #loadValue(Object)}) and makes a value from them ({@link #saveValue(Mediator)}).
 * {@link #updateValue()} takes the controls' value at once (live editing) and reports it.
 */
public abstract class AValEditor<T> extends guiPanel implements IValEditor<T> {
   private static final long serialVersionUID = 1L;

   private final Class<T> d_type;
   private T d_value = null;

   @SuppressWarnings("unchecked")
   protected AValEditor(Class<?> type) {
      d_type = (Class<T>)type;
   }

   /** Shows a value in the controls. */
   protected abstract void loadValue(T value);

   /** Makes a value from the controls; the domain is null for a live update. */
   protected abstract T saveValue(Mediator domain);

   @Override
   public Class<T> getType() {
      return d_type;
   }

   @Override
   public T getValue() {
      return d_value;
   }

   /** Sets the value and shows it; the editor counts as unmodified afterwards. */
   @Override
   public void setValue(T value) {
      final T old = d_value;
      d_value = value;
      loadValue(value);
      setModified(false);
      fireValueChanged(old, value);
   }

   /** Takes the value of the controls and reports it to the value listeners. */
   protected void updateValue() {
      final T old = d_value;
      d_value = saveValue(null);
      setModified(true);
      fireValueChanged(old, d_value);
   }

   /** Tells the value listeners that the edits of a non-live editor changed. */
   protected void fireNonLiveValueEdited() {
      setModified(true);
      firePropertyChange(new PropertyChangeEvent(this, VALUE, null, getValue()));
   }

   private void fireValueChanged(Object old, Object now) {
      firePropertyChange(new PropertyChangeEvent(this, VALUE, old == now ? null : old, now));
   }

   /** Fires to the listeners of the event's property even when old and new values are equal. */
   protected void firePropertyChange(PropertyChangeEvent e) {
      for (PropertyChangeListener l : getPropertyChangeListeners(e.getPropertyName()))
         l.propertyChange(e);
   }

   @Override
   public <DomainT extends Mediator> T commit(DomainT domain) {
      final T old = d_value;
      d_value = saveValue(domain);
      setModified(false);
      fireValueChanged(old, d_value);
      return d_value;
   }

   @Override
   public JComponent getComponent() {
      return this;
   }

   @Override
   public void add(GridBagHelper helper) {
      helper.add(this, 1.0);
   }
}
