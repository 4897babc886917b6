// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * The uncaught-exception handler of an application: writes a crash log (recent user actions,
 * the application's own sections, the stack trace) and tells the user where it is.
 */
public class CrashCatcher implements Thread.UncaughtExceptionHandler {
   /** Preference: whether the user is told about each crash log. */
   public static final TypedProp<Boolean> PROP_INFO_NAG = TypedProps.newProp("CrashCatcher.InfoNag", true);

   private static final int MAX_ACTIONS = 50;
   private static final Deque<String> s_actions = new ArrayDeque<>();

   private final Application d_app;
   private final ICrashHandler d_handler;
   private boolean d_reporting = false;

   public CrashCatcher(Application app, ICrashHandler handler) {
      d_app = app;
      d_handler = handler;
   }

   /** Remembers a user action, for the crash log. */
   public static void logAction(String action) {
      synchronized (s_actions) {
         s_actions.addLast(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + action);
         while (s_actions.size() > MAX_ACTIONS)
            s_actions.removeFirst();
      }
   }

   @Override
   public void uncaughtException(Thread t, Throwable e) {
      report(null, "An unexpected error occurred.", t, e);
   }

   /** Writes the crash log and shows the description, the error and where the log is. */
   public void report(Component parent, String description, Thread thread, Throwable error) {
      synchronized (this) {
         if (d_reporting) {
            error.printStackTrace();
            return;
         }
         d_reporting = true;
      }
      try {
         final List<String> sections = new ArrayList<>();
         if (d_handler != null) {
            try {
               d_handler.cleanup(d_app, sections);
            } catch (RuntimeException ex) {
               sections.add("Cleanup failed: " + ex);
            }
         }
         final StringWriter sw = new StringWriter();
         final PrintWriter pw = new PrintWriter(sw);
         pw.println(description);
         pw.println("Application: " + (d_app == null ? "" : d_app.getAppName()));
         pw.println("Thread: " + (thread == null ? "" : thread.getName()));
         pw.println("Java: " + System.getProperty("java.version") + " " + System.getProperty("os.name"));
         for (String s : sections)
            pw.println(s);
         pw.println();
         pw.println("Recent actions:");
         synchronized (s_actions) {
            for (String a : s_actions)
               pw.println("  " + a);
         }
         pw.println();
         error.printStackTrace(pw);
         pw.flush();
         final String text = sw.toString();
         System.err.println(text);
         final File log = writeLog(text);

         if (GraphicsEnvironment.isHeadless())
            return;
         final String msg = description + "\n" + error + (log != null ? "\n\nA crash log was written to:\n" + log : "");
         final Runnable show = () -> {
            final JTextArea area = new JTextArea(msg, 8, 60);
            area.setEditable(false);
            area.setLineWrap(true);
            JOptionPane.showMessageDialog(parent, new JScrollPane(area), "Error", JOptionPane.ERROR_MESSAGE);
         };
         if (SwingUtilities.isEventDispatchThread())
            show.run();
         else
            SwingUtilities.invokeLater(show);
      } finally {
         synchronized (this) {
            d_reporting = false;
         }
      }
   }

   private File writeLog(String text) {
      String dir = d_handler == null ? null : d_handler.getLogFileDir();
      if (dir == null && d_app != null)
         dir = d_app.getAppDataDir();
      if (dir == null)
         return null;
      final File f = new File(dir, "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log");
      f.getParentFile().mkdirs();
      try (FileWriter w = new FileWriter(f)) {
         w.write(text);
         return f;
      } catch (IOException e) {
         return null;
      }
   }
}
