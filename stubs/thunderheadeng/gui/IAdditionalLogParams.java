// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.util.List;

/**
 * Adds lines about the application's state to a crash log.
 */
public interface IAdditionalLogParams {
   void getAdditionalParams(List<String> sections);
}
