// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.animate;

public class StatusView extends javax.swing.JPanel {
}
