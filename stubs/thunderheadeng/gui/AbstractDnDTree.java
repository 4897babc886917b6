// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

public abstract class AbstractDnDTree extends javax.swing.JTree {
}
