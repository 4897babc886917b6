// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box of the given items that remembers whether the user changed it, and can refuse
 * to select items that fail a filter.
 */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable {
   private static final long serialVersionUID = 1L;

   private boolean d_modified = false;
   private Predicate<? super T> d_selectionFilter = null;

   public guiComboBox() {
      super(new DefaultComboBoxModel<T>());
      init();
   }

   public guiComboBox(T[] items) {
      super(new DefaultComboBoxModel<T>(items));
      init();
   }

   /** Over a model of its own (whose items are taken as of the box's type). */
   @SuppressWarnings("unchecked")
   public guiComboBox(javax.swing.ComboBoxModel<?> model) {
      super((javax.swing.ComboBoxModel<T>)model);
      init();
   }

   public guiComboBox(Collection<? extends T> items) {
      this();
      setItems(items);
   }

   private void init() {
      addActionListener(e -> d_modified = true);
   }

   /** Replaces all items; the selection is kept when the selected item is still there. */
   @SafeVarargs
   public final void setItems(T... items) {
      final List<T> l = new ArrayList<>();
      if (items != null)
         for (T t : items)
            l.add(t);
      setItems(l);
   }

   /** Replaces all items; the selection is kept when the selected item is still there. */
   public void setItems(Collection<? extends T> items) {
      final Object sel = getSelectedItem();
      final boolean mod = d_modified;
      final DefaultComboBoxModel<T> m = new DefaultComboBoxModel<>();
      if (items != null)
         for (T t : items)
            m.addElement(t);
      setModel(m);
      if (sel != null && m.getIndexOf(sel) >= 0)
         setSelectedItem(sel);
      d_modified = mod;
   }

   /** Adds an item at the end (taken as of the box's type). */
   @SuppressWarnings("unchecked")
   public void add(Object item) {
      addItem((T)item);
   }

   /** All items, in order. */
   public List<T> getItems() {
      final List<T> l = new ArrayList<>();
      for (int i = 0; i < getItemCount(); i++)
         l.add(getItemAt(i));
      return l;
   }

   /** Only items that pass the filter can be selected; null lifts the restriction. */
   public void setSelectionFilter(Predicate<? super T> filter) {
      d_selectionFilter = filter;
   }

   @SuppressWarnings("unchecked")
   @Override
   public void setSelectedItem(Object item) {
      if (d_selectionFilter != null && item != null && !d_selectionFilter.test((T)item))
         return;
      super.setSelectedItem(item);
   }

   /** The selected item, of the box's type. */
   public T getSelectedValue() {
      return getSelectedItem();
   }

   /** The selected item, of the box's type. */
   @SuppressWarnings("unchecked")
   @Override
   public T getSelectedItem() {
      return (T)super.getSelectedItem();
   }

   @Override
   public boolean isModified() {
      return d_modified;
   }

   @Override
   public void setModified(boolean modified) {
      d_modified = modified;
   }
}
