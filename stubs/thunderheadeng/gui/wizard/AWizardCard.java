// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.wizard;

public abstract class AWizardCard<T> extends thunderheadeng.gui.guiPanel {
}
