// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

/**
 * Something whose entries can be checked before they are used.
 */
public interface Validateable {
   /**
    * @param showErrors whether a problem is shown to the user
    * @param other a second flag whose meaning belongs to the implementation
    * @return true when the entries are valid
    */
   boolean validateData(boolean showErrors, boolean other);
}
