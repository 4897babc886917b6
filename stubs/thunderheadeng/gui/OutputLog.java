// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The program's output log: everything written to standard output and error also goes to a
 * file in the temporary folder, which can be saved elsewhere.
 */
public class OutputLog {
   /** The file the output is copied to. */
   public static final File logFile = new File(System.getProperty("java.io.tmpdir"), "output_" + ProcessHandle.current().pid() + ".log");

   private static boolean s_started = false;

   private OutputLog() {
   }

   /** Starts copying standard output and error to {@link #logFile}. */
   public static synchronized void start() {
      if (s_started)
         return;
      try {
         final OutputStream file = new FileOutputStream(logFile, true);
         System.setOut(new PrintStream(new Tee(System.out, file), true));
         System.setErr(new PrintStream(new Tee(System.err, file), true));
         s_started = true;
      } catch (IOException e) {
         // Without a log file the output only goes to the console.
      }
   }

   private static final class Tee extends OutputStream {
      private final OutputStream a;
      private final OutputStream b;

      Tee(OutputStream a, OutputStream b) {
         this.a = a;
         this.b = b;
      }

      @Override
      public void write(int c) throws IOException {
         a.write(c);
         b.write(c);
      }

      @Override
      public void write(byte[] buf, int off, int len) throws IOException {
         a.write(buf, off, len);
         b.write(buf, off, len);
      }

      @Override
      public void flush() throws IOException {
         a.flush();
         b.flush();
      }
   }

   static {
      start();
   }
}
