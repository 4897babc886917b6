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
   /** True while a value is being shown, so the controls' change events are not taken as edits. */
   private boolean d_loading = false;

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
      d_loading = true;
      try {
         loadValue(value);
      } finally {
         d_loading = false;
      }
      setModified(false);
      fireValueChanged(old, value);
   }

   /** Takes the value of the controls and reports it to the value listeners. */
   protected void updateValue() {
      if (d_loading)
         return;
      final T old = d_value;
      d_value = saveValue(null);
      setModified(true);
      // A user edit is always reported, even when the editor changed its value in place.
      firePropertyChange(new PropertyChangeEvent(this, VALUE, old == d_value ? null : old, d_value));
   }

   /** Tells the value listeners that the edits of a non-live editor changed. */
   protected void fireNonLiveValueEdited() {
      if (d_loading)
         return;
      setModified(true);
      firePropertyChange(new PropertyChangeEvent(this, VALUE, null, getValue()));
   }

   /** Tells the value listeners, when the value changed. */
   private void fireValueChanged(Object old, Object now) {
      if (old == now || old != null && old.equals(now))
         return;
      firePropertyChange(new PropertyChangeEvent(this, VALUE, old, now));
   }

   /** Fires to the listeners of the event's property even when old and new values are equal. */
   protected void firePropertyChange(PropertyChangeEvent e) {
      for (PropertyChangeListener l : getPropertyChangeListeners(e.getPropertyName()))
         l.propertyChange(e);
   }

   /**
    * Registers a control of this editor: its changes update the value (see
    * {@link #updateValue()}). Returns the control.
    */
   protected <C> C registerEd(C control) {
      if (control instanceof IValEditor)
         ((IValEditor<?>)control).addValueListener(e -> updateValue());
      else if (control instanceof thunderheadeng.gui.guiFormattedFld)
         ((thunderheadeng.gui.guiFormattedFld<?>)control).addValueCommitListener(e -> updateValue());
      else if (control instanceof javax.swing.JTable)
         ((javax.swing.JTable)control).getModel().addTableModelListener(e -> updateValue());
      else if (control instanceof javax.swing.AbstractButton)
         ((javax.swing.AbstractButton)control).addItemListener(e -> updateValue());
      else if (control instanceof javax.swing.JComboBox)
         ((javax.swing.JComboBox<?>)control).addActionListener(e -> updateValue());
      else if (control instanceof javax.swing.text.JTextComponent)
         ((javax.swing.text.JTextComponent)control).getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
               updateValue();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
               updateValue();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
               updateValue();
            }
         });
      return control;
   }

   @Override
   public <DomainT extends Mediator> T commit(DomainT domain) {
      d_value = saveValue(domain);
      setModified(false);
      return d_value;
   }

   /** Tells the observer about each change of the value. */
   public void addObserver(java.util.Observer o) {
      final PropertyChangeListener l = e -> o.update(null, e);
      putClientProperty(o, l);
      addPropertyChangeListener(VALUE, l);
   }

   public void removeObserver(java.util.Observer o) {
      final Object l = getClientProperty(o);
      if (l instanceof PropertyChangeListener)
         removePropertyChangeListener(VALUE, (PropertyChangeListener)l);
      putClientProperty(o, null);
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
