// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Open and save file dialogs. Filters are given as JavaFX extension filters ("*.pth"); the
 * dialog itself is a Swing file chooser over the focused window.
 */
public class guiJFXFileChooser {
   private final String d_fileName;
   private final String d_dir;
   private final String d_title;
   private final boolean d_allFiles;
   private final boolean d_addExtension;
   private final boolean d_confirmOverwrite;
   private final List<ExtensionFilter> d_filters = new ArrayList<>();

   /**
    * @param fileName initial file name, or null
    * @param dir initial folder, or null
    * @param title dialog title, or null for the default
    * @param allFiles whether an "All Files" choice is offered besides the filters
    * @param addExtension whether a saved name without an extension gets the chosen filter's
    * @param confirmOverwrite whether saving over an existing file asks first
    * @param filters the file types offered; the first is chosen at the start
    */
   public guiJFXFileChooser(String fileName, String dir, String title, boolean allFiles, boolean addExtension,
                            boolean confirmOverwrite, ExtensionFilter... filters) {
      d_fileName = fileName;
      d_dir = dir;
      d_title = title;
      d_allFiles = allFiles;
      d_addExtension = addExtension;
      d_confirmOverwrite = confirmOverwrite;
      if (filters != null)
         for (ExtensionFilter f : filters)
            if (f != null)
               d_filters.add(f);
   }

   public guiJFXFileChooser(String fileName, String dir, String title, boolean allFiles, boolean addExtension,
                            boolean confirmOverwrite, List<ExtensionFilter> filters) {
      this(fileName, dir, title, allFiles, addExtension, confirmOverwrite,
           filters == null ? new ExtensionFilter[0] : filters.toArray(new ExtensionFilter[0]));
   }

   /** A Swing filter accepting the patterns of a JavaFX filter. */
   private static final class Filter extends FileFilter {
      final ExtensionFilter fx;

      Filter(ExtensionFilter fx) {
         this.fx = fx;
      }

      @Override
      public boolean accept(File f) {
         if (f.isDirectory())
            return true;
         final String n = f.getName().toLowerCase(Locale.ROOT);
         for (String p : fx.getExtensions()) {
            final String pat = p.toLowerCase(Locale.ROOT);
            if (pat.equals("*") || pat.equals("*.*"))
               return true;
            if (pat.startsWith("*") ? n.endsWith(pat.substring(1)) : n.equals(pat))
               return true;
         }
         return false;
      }

      /** The description, followed by the patterns unless it names them already. */
      @Override
      public String getDescription() {
         if (fx.getExtensions().isEmpty() || fx.getDescription().contains(fx.getExtensions().get(0)))
            return fx.getDescription();
         return fx.getDescription() + " (" + String.join(", ", fx.getExtensions()) + ")";
      }

      /** The extension of the first pattern, with its dot, or null. */
      String firstExtension() {
         for (String p : fx.getExtensions())
            if (p.startsWith("*.") && !p.equals("*.*"))
               return p.substring(1);
         return null;
      }
   }

   private JFileChooser newChooser() {
      final JFileChooser fc = new JFileChooser(d_dir != null && new File(d_dir).isDirectory() ? new File(d_dir) : null);
      if (d_title != null)
         fc.setDialogTitle(d_title);
      fc.setAcceptAllFileFilterUsed(d_allFiles || d_filters.isEmpty());
      for (ExtensionFilter f : d_filters)
         fc.addChoosableFileFilter(new Filter(f));
      if (!d_filters.isEmpty())
         fc.setFileFilter(fc.getChoosableFileFilters()[fc.isAcceptAllFileFilterUsed() ? 1 : 0]);
      if (d_fileName != null && !d_fileName.isEmpty())
         fc.setSelectedFile(new File(fc.getCurrentDirectory(), d_fileName));
      return fc;
   }

   private static Component owner() {
      return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
   }

   /** Asks for an existing file; null when cancelled. */
   public File showOpenDialog() {
      final JFileChooser fc = newChooser();
      fc.setDialogType(JFileChooser.OPEN_DIALOG);
      if (fc.showOpenDialog(owner()) != JFileChooser.APPROVE_OPTION)
         return null;
      return fc.getSelectedFile();
   }

   /** Asks for one or more existing files; null when cancelled. */
   public List<File> showOpenMultipleDialog() {
      final JFileChooser fc = newChooser();
      fc.setMultiSelectionEnabled(true);
      if (fc.showOpenDialog(owner()) != JFileChooser.APPROVE_OPTION)
         return null;
      return java.util.Arrays.asList(fc.getSelectedFiles());
   }

   /** Asks for a file to write; null when cancelled. */
   public File showSaveDialog() {
      final JFileChooser fc = newChooser();
      while (true) {
         if (fc.showSaveDialog(owner()) != JFileChooser.APPROVE_OPTION)
            return null;
         File f = fc.getSelectedFile();
         if (f == null)
            return null;
         if (d_addExtension && fc.getFileFilter() instanceof Filter && !f.getName().contains(".")) {
            final String ext = ((Filter)fc.getFileFilter()).firstExtension();
            if (ext != null)
               f = new File(f.getParentFile(), f.getName() + ext);
         }
         if (d_confirmOverwrite && f.exists()) {
            final int r = JOptionPane.showConfirmDialog(owner(), f.getName() + " already exists.\nDo you want to replace it?",
                                                        "Confirm Save As", JOptionPane.YES_NO_OPTION);
            if (r != JOptionPane.YES_OPTION)
               continue;
         }
         return f;
      }
   }
}
