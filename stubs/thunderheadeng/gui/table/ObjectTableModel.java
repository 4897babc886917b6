// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.table;

public class ObjectTableModel<T> extends javax.swing.table.AbstractTableModel {
}
