// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

public abstract class AValEditor<T> extends thunderheadeng.gui.guiPanel implements IValEditor<T> {
}
