// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.table;

import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A column of an {@link ObjectTableModel}: its header, tooltip and class, how the cell is read
 * from and written to a row object, and optionally its cell editor and renderer.
 */
public class TableColProp<T, V> {
   public final String name;
   public final String desc;
   public final Class<V> type;
   public final Function<T, V> getter;
   public final BiConsumer<T, V> setter;
   public final TableCellEditor editor;
   public final TableCellRenderer renderer;

   public TableColProp(String name, String desc, Class<V> type, Function<T, V> getter, BiConsumer<T, V> setter) {
      this(name, desc, type, getter, setter, null, null);
   }

   public TableColProp(String name, String desc, Class<V> type, Function<T, V> getter, BiConsumer<T, V> setter,
                       TableCellEditor editor) {
      this(name, desc, type, getter, setter, editor, null);
   }

   public TableColProp(String name, String desc, Class<V> type, Function<T, V> getter, BiConsumer<T, V> setter,
                       TableCellEditor editor, TableCellRenderer renderer) {
      this.name = name;
      this.desc = desc;
      this.type = type;
      this.getter = getter;
      this.setter = setter;
      this.editor = editor;
      this.renderer = renderer;
   }

   @SuppressWarnings("unchecked")
   void set(T obj, Object val) {
      if (setter != null)
         setter.accept(obj, (V)val);
   }
}
