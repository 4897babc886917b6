// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

/**
 * Something that remembers whether the user changed it.
 */
public interface Modifiable {
   boolean isModified();

   void setModified(boolean modified);
}
