// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.dialogs;

public abstract class AFindDlg<T, D> extends thunderheadeng.gui.guiDialog {
}
