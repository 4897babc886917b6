// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Base of the suite's programs. Keeps the one running application, its name and arguments, the
 * folders it uses (installation, per-user data, shared program data, working folder), a small
 * preferences file, and the crash handling.
 * <p>
 * Options read from the arguments: {@code -dev}, {@code -debug} and {@code -verbose} (also as
 * the system properties of the same names without the dash).
 */
public abstract class Application {
   private static Application s_app = null;
   private static boolean s_dev = Boolean.getBoolean("dev");
   private static boolean s_debug = Boolean.getBoolean("debug");
   private static boolean s_verbose = Boolean.getBoolean("verbose");

   /** Folders searched for resource files, in order. */
   public static class ResourcePaths {
      private final List<String> d_dirs = new ArrayList<>();

      public List<String> getDirs() {
         return Collections.unmodifiableList(d_dirs);
      }

      public void addDir(String dir) {
         if (dir != null && !d_dirs.contains(dir))
            d_dirs.add(dir);
      }

      /** The first existing file of that relative name in the folders, or null. */
      public File find(String relPath) {
         final File f = new File(relPath);
         if (f.isAbsolute())
            return f.exists() ? f : null;
         for (String d : d_dirs) {
            final File c = new File(d, relPath);
            if (c.exists())
               return c;
         }
         return null;
      }
   }

   private final String d_name;
   private final String[] d_args;
   private final ICrashHandler d_crashHandler;
   private final int d_flags;
   private final ResourcePaths d_resourcePaths = new ResourcePaths();
   private final Properties d_prefs = new Properties();
   private String d_installDir = null;
   private String d_workingDir = null;
   private WaitCursorMgr d_waitMgr = null;

   /**
    * @param name the application name, used for its data folder and preferences file
    * @param args the command line
    * @param crashHandler the crash handling of the application; with null, uncaught errors are
    *        left to the default handling
    * @param flags options of the application (none are defined yet; 0)
    */
   protected Application(String name, String[] args, ICrashHandler crashHandler, int flags) {
      d_name = name;
      d_args = args == null ? new String[0] : args.clone();
      d_crashHandler = crashHandler;
      d_flags = flags;
      s_app = this;
      OutputLog.start();
      for (String a : d_args) {
         final String o = a.toLowerCase(Locale.ROOT);
         if (o.equals("-dev"))
            s_dev = true;
         else if (o.equals("-debug"))
            s_debug = true;
         else if (o.equals("-verbose"))
            s_verbose = true;
      }
      if (crashHandler != null)
         Thread.setDefaultUncaughtExceptionHandler(new CrashCatcher(this, crashHandler));
      d_resourcePaths.addDir(new File(getInstallDir(), "lib").getPath());
      d_resourcePaths.addDir(getInstallDir());
      d_resourcePaths.addDir(getAppDataDir());
      loadPrefs();
      loadLibraries();
   }

   /** The running application, or null. */
   public static Application getApp() {
      return s_app;
   }

   public static boolean isDev() {
      return s_dev;
   }

   public static boolean isDebug() {
      return s_debug;
   }

   public static boolean isVerbose() {
      return s_verbose;
   }

   public String getAppName() {
      return d_name;
   }

   public String[] getArgs() {
      return d_args.clone();
   }

   public int getFlags() {
      return d_flags;
   }

   public ICrashHandler getCrashHandler() {
      return d_crashHandler;
   }

   /** Loads the native libraries of the application; called once by the constructor. */
   protected void loadLibraries() {
      // The editor's libraries are loaded by the classes that use them.
   }

   /** Loads a native library from the installation's lib folder, or else by name. */
   protected static void loadLib(String name) {
      final File f = new File(new File(getApp() == null ? "." : getApp().getInstallDir(), "lib"), System.mapLibraryName(name));
      if (f.exists())
         System.load(f.getAbsolutePath());
      else
         System.loadLibrary(name);
   }

   /** Whether a folder is the installation folder; see {@link #isInstallFolderDefault(File)}. */
   public boolean isInstallFolder(File folder) {
      return isInstallFolderDefault(folder);
   }

   /** A folder is taken as the installation folder when it holds a "lib" folder. */
   public static boolean isInstallFolderDefault(File folder) {
      return folder != null && new File(folder, "lib").isDirectory();
   }

   /**
    * The installation folder: the first folder, from the one holding this program's classes
    * upward, that {@link #isInstallFolder(File)} accepts; else the current folder.
    */
   public String getInstallDir() {
      if (d_installDir == null) {
         File start = null;
         try {
            start = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI());
         } catch (URISyntaxException | SecurityException | NullPointerException e) {
            start = null;
         }
         for (File f = start; f != null; f = f.getParentFile()) {
            if (isInstallFolder(f)) {
               d_installDir = f.getAbsolutePath();
               break;
            }
         }
         if (d_installDir == null)
            d_installDir = new File(System.getProperty("user.dir")).getAbsolutePath();
      }
      return d_installDir;
   }

   /** The per-user data folder of an application name, ending with a separator. */
   public static String getAppDataDir(String appName) {
      final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
      final File base;
      if (os.contains("win") && System.getenv("APPDATA") != null)
         base = new File(System.getenv("APPDATA"), appName);
      else if (os.contains("mac"))
         base = new File(System.getProperty("user.home"), "Library/Application Support/" + appName);
      else
         base = new File(System.getProperty("user.home"), "." + appName.replace(' ', '_'));
      return base.getAbsolutePath() + File.separator;
   }

   /** The per-user data folder of this application, ending with a separator. */
   public String getAppDataDir() {
      return getAppDataDir(d_name);
   }

   /** The folder shared by all users, ending with a separator. */
   public String getProgramDataDir() {
      final String pd = System.getenv("ProgramData");
      final File base = pd != null ? new File(pd, d_name) : new File(getAppDataDir(), "shared");
      return base.getAbsolutePath() + File.separator;
   }

   /** The preferences file of an application name in a data folder. */
   public static String getPrefsFilename(String appDataDir, String appName) {
      return new File(appDataDir, appName.replace(' ', '_') + ".prefs").getPath();
   }

   public ResourcePaths getResourcePaths() {
      return d_resourcePaths;
   }

   /** The absolute path of a resource file found in the resource folders, or the name itself. */
   public String getResourceFile(String name) {
      final File f = d_resourcePaths.find(name);
      return f != null ? f.getAbsolutePath() : name;
   }

   /** The folder last worked in (a file's folder when a file is given). */
   public void setWorkingDir(String path) {
      if (path == null)
         return;
      final File f = new File(path);
      d_workingDir = (f.isDirectory() ? f : f.getAbsoluteFile().getParentFile()).getAbsolutePath();
   }

   public String getWorkingDir() {
      return d_workingDir != null ? d_workingDir : System.getProperty("user.dir");
   }

   private File prefsFile() {
      return new File(getPrefsFilename(getAppDataDir(), d_name));
   }

   private void loadPrefs() {
      final File f = prefsFile();
      if (!f.exists())
         return;
      try (InputStream in = new FileInputStream(f)) {
         d_prefs.load(in);
      } catch (IOException e) {
         // An unreadable file leaves the defaults.
         d_prefs.clear();
      }
   }

   /** A stored preference, or null. */
   public String getPreference(String key) {
      return d_prefs.getProperty(key);
   }

   /** Stores a preference and writes the preferences file. */
   public void setPreference(String key, String value) {
      if (value == null)
         d_prefs.remove(key);
      else
         d_prefs.setProperty(key, value);
      final File f = prefsFile();
      f.getParentFile().mkdirs();
      try (OutputStream out = new FileOutputStream(f)) {
         d_prefs.store(out, d_name);
      } catch (IOException e) {
         // The value is still kept for this run.
      }
   }

   /** The first visible frame of this program, or null. */
   public JFrame getMainFrame() {
      for (Frame f : Frame.getFrames())
         if (f instanceof JFrame && f.isDisplayable())
            return (JFrame)f;
      return null;
   }

   /** The frame holding the focus, else the main frame. */
   public JFrame getActiveFrame() {
      final Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
      for (Window p = w; p != null; p = p.getOwner())
         if (p instanceof JFrame)
            return (JFrame)p;
      return getMainFrame();
   }

   public void beginWaitCursor() {
      final JFrame f = getActiveFrame();
      if (f == null)
         return;
      if (d_waitMgr == null || d_waitMgr.getWindow() != f)
         d_waitMgr = guiUtil.getWaitMgr(f);
      d_waitMgr.beginWaitCursor(true);
   }

   public void endWaitCursor() {
      if (d_waitMgr != null)
         d_waitMgr.endWaitCursor();
   }

   /** Handles an unexpected error: reports it through the crash handling, or logs it. */
   public void handle(Throwable t) {
      final Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
      if (h instanceof CrashCatcher)
         ((CrashCatcher)h).report(getActiveFrame(), "An unexpected error occurred.", Thread.currentThread(), t);
      else
         t.printStackTrace();
   }

   @Override
   public String toString() {
      return d_name + " " + Arrays.toString(d_args);
   }
}
