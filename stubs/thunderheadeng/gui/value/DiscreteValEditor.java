// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.value;

public class DiscreteValEditor<T> extends AValEditor<T> {
}
