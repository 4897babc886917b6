// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.framework;

public enum Deletion$DelStatus {
   SUCCESS, CANCELLED
}
