// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.framework;

/**
 * Outcome of a deletion: done, cancelled by the user, or refused because an object cannot be
 * deleted.
 */
public enum Deletion$DelStatus {
   SUCCESS, CANCELLED, FAILED
}
