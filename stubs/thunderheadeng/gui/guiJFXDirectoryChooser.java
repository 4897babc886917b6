// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.KeyboardFocusManager;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * A dialog that chooses a folder.
 */
public class guiJFXDirectoryChooser {
   private final String d_dir;
   private final String d_title;

   /**
    * @param dir initial folder, or null
    * @param title dialog title, or null for the default
    */
   public guiJFXDirectoryChooser(String dir, String title) {
      d_dir = dir;
      d_title = title;
   }

   /** Asks for a folder; null when cancelled. */
   public File showDirDialog() {
      final JFileChooser fc = new JFileChooser(d_dir != null && new File(d_dir).isDirectory() ? new File(d_dir) : null);
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if (d_title != null)
         fc.setDialogTitle(d_title);
      if (fc.showDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), "Select") != JFileChooser.APPROVE_OPTION)
         return null;
      return fc.getSelectedFile();
   }
}
