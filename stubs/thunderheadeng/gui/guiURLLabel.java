// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

public class guiURLLabel extends javax.swing.JLabel {
}
