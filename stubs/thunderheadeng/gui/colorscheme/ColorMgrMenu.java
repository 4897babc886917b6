// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.colorscheme;

public class ColorMgrMenu extends javax.swing.JMenu {
}
