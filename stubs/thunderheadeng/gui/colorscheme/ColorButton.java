// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.colorscheme;

public class ColorButton extends javax.swing.JButton {
}
