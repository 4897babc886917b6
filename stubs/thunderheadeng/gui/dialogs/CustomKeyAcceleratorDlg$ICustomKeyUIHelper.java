// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.dialogs;

public interface CustomKeyAcceleratorDlg$ICustomKeyUIHelper {
}
