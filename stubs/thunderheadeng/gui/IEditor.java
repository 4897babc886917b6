// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.beans.PropertyChangeListener;
import java.util.Observer;

/**
 * Edits records of a type in a panel: {@link #init(Object)} shows a record, {@link #commit(Object)}
 * writes the edits into it.
 */
public interface IEditor<T> {
   /** The panel holding the editor's controls. */
   guiPanel getEditorPanel();

   /** Shows a record. */
   void init(T obj);

   /** Writes the edits into a record and returns it. */
   T commit(T obj);

   /** The record as it would look with the edits (by default the record itself). */
   default T preview(T obj) {
      return obj;
   }

   /** Whether the shown record was edited. */
   default boolean isModified() {
      return getEditorPanel().isModified();
   }

   /** Tells the observer about each value change in the editor panel. */
   default void addObserver(Observer o) {
      final PropertyChangeListener l = e -> o.update(null, e);
      getEditorPanel().putClientProperty(o, l);
      getEditorPanel().addPropertyChangeListener("value", l);
   }

   default void removeObserver(Observer o) {
      final Object l = getEditorPanel().getClientProperty(o);
      if (l instanceof PropertyChangeListener)
         getEditorPanel().removePropertyChangeListener("value", (PropertyChangeListener)l);
      getEditorPanel().putClientProperty(o, null);
   }
}
