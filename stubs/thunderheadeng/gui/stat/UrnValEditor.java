// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.stat;

public class UrnValEditor<T> extends thunderheadeng.gui.value.APopupValEditor<T> {
}
