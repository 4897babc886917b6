// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.Timer;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * Keeps the safety copies of a model file: a backup copy made when a model is opened, and an
 * autosave written a while after the model was modified. Both go next to the model, or into a
 * custom folder. Their names end in "_backup" and "_autosave" before the extension; these paths
 * are reserved and never taken for a model's own file.
 */
public class ModelBackup {
   /** Writes the model to a file. */
   public interface IHandler {
      void save(File file) throws Exception;
   }

   private static final String BACKUP_SUFFIX = "_backup";
   private static final String AUTOSAVE_SUFFIX = "_autosave";

   private final String d_appName;
   private final String d_ext;
   private final IHandler d_handler;

   private String d_filename = null;
   private boolean d_autosaveEnabled = false;
   private boolean d_backupEnabled = false;
   private boolean d_useCustomDir = false;
   private String d_customDir = null;
   private long d_periodMs = 10 * 60 * 1000L;
   private boolean d_modified = false;
   private File d_lastAutosave = null;
   private Timer d_timer = null;

   /**
    * @param appName name of the application, used for the folder of models without a file
    * @param ext extension of model files, without the dot
    * @param handler writes the model
    */
   public ModelBackup(String appName, String ext, IHandler handler) {
      d_appName = appName;
      d_ext = ext;
      d_handler = handler;
   }

   public void setFilename(String filename) {
      d_filename = filename;
   }

   public void setAutosaveEnabled(boolean enabled) {
      d_autosaveEnabled = enabled;
      if (!enabled)
         stopTimer();
      else if (d_modified)
         startTimer();
   }

   /** Whether a backup copy is made when a model is opened. */
   public void setBackupEnabled(boolean enabled) {
      d_backupEnabled = enabled;
   }

   public void setUseCustomBackupDir(boolean use) {
      d_useCustomDir = use;
   }

   public void setCustomBackupDir(String dir) {
      d_customDir = dir;
   }

   /** Time between a modification and the autosave. */
   public void setAutosavePeriod(UnitDouble period) {
      if (period == null)
         return;
      final double s = period.getValue(SI.SECOND);
      if (s > 0 && !Double.isInfinite(s))
         d_periodMs = Math.max(1000L, (long)(s * 1000));
      if (d_timer != null) {
         d_timer.setInitialDelay((int)Math.min(Integer.MAX_VALUE, d_periodMs));
         d_timer.setDelay((int)Math.min(Integer.MAX_VALUE, d_periodMs));
      }
   }

   /**
    * Whether the model has unsaved changes. Modified starts the autosave timer; unmodified (after
    * a save) stops it and removes the old autosave.
    */
   public void setModified(boolean modified) {
      d_modified = modified;
      if (modified) {
         if (d_autosaveEnabled && (d_timer == null || !d_timer.isRunning()))
            startTimer();
      } else {
         stopTimer();
         if (d_lastAutosave != null && d_lastAutosave.exists())
            d_lastAutosave.delete();
         d_lastAutosave = null;
      }
   }

   /** Stops a pending autosave; returns the path of the last autosave file, or null. */
   public String cancelAutosave() {
      stopTimer();
      return d_lastAutosave != null && d_lastAutosave.exists() ? d_lastAutosave.getAbsolutePath() : null;
   }

   private void startTimer() {
      stopTimer();
      d_timer = new Timer((int)Math.min(Integer.MAX_VALUE, d_periodMs), e -> autosave());
      d_timer.setRepeats(false);
      d_timer.start();
   }

   private void stopTimer() {
      if (d_timer != null)
         d_timer.stop();
      d_timer = null;
   }

   /** Writes the autosave file now; false when writing failed. */
   public boolean autosave() {
      if (!d_modified)
         return true;
      final File f = getAutosaveFile(d_filename);
      try {
         f.getParentFile().mkdirs();
         d_handler.save(f);
         d_lastAutosave = f;
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         if (d_modified && d_autosaveEnabled)
            startTimer();
      }
   }

   /** Folder for the copies of a model file. */
   private File dirFor(String filename) {
      if (d_useCustomDir && d_customDir != null && !d_customDir.isEmpty())
         return new File(d_customDir);
      if (filename != null) {
         final File p = new File(filename).getAbsoluteFile().getParentFile();
         if (p != null)
            return p;
      }
      return new File(Application.getAppDataDir(d_appName));
   }

   private String baseName(String filename) {
      if (filename == null)
         return "untitled";
      final String n = new File(filename).getName();
      final int dot = n.lastIndexOf('.');
      return dot > 0 ? n.substring(0, dot) : n;
   }

   private File copyFile(String filename, String suffix) {
      return new File(dirFor(filename), baseName(filename) + suffix + "." + d_ext);
   }

   /** Where the autosave of a model file goes. */
   public File getAutosaveFile(String filename) {
      return copyFile(filename, AUTOSAVE_SUFFIX);
   }

   /** The backup copy of a model file, or null when there is none. */
   public File getBackupFile(String filename) {
      final File f = copyFile(filename, BACKUP_SUFFIX);
      return f.exists() ? f : null;
   }

   /**
    * Copies a model file to its backup when backups are enabled. True when the copy was made or
    * none was wanted.
    */
   public boolean createBackupFile(String filename) {
      if (!d_backupEnabled || filename == null || isReservedPath(filename))
         return true;
      final File src = new File(filename);
      if (!src.exists())
         return true;
      final File dst = copyFile(filename, BACKUP_SUFFIX);
      try {
         dst.getParentFile().mkdirs();
         Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   /** Whether a path is one of the backup or autosave files. */
   public boolean isReservedPath(String path) {
      if (path == null)
         return false;
      final String n = new File(path).getName();
      final int dot = n.lastIndexOf('.');
      final String base = dot > 0 ? n.substring(0, dot) : n;
      return base.endsWith(BACKUP_SUFFIX) || base.endsWith(AUTOSAVE_SUFFIX);
   }
}
