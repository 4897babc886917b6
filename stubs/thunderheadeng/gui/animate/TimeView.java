// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.animate;

public class TimeView extends javax.swing.JPanel {
}
