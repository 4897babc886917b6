// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.util.List;

/**
 * What an application adds to crash handling: where the crash log goes and what to do before
 * the report is written.
 */
public interface ICrashHandler {
   /** Folder for the crash log, or null for the application data folder. */
   String getLogFileDir();

   /** Releases what the application holds; lines added to the sections go into the log. */
   void cleanup(Application app, List<String> sections);
}
