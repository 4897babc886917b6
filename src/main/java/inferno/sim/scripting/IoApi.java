/*
 * Gives scripts the simulation's output, error and input streams and a way to open files next to
 * the summary output file.
 */
package inferno.sim.scripting;

import inferno.sim.KB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintStream;

public class IoApi
{
   public final ApiV1 v1;

   KB d_kb;
   
   public IoApi(KB kb)
   {
      d_kb = kb;
      v1 = new ApiV1(this);
   }
   
   public static class ApiV1
   {
      public PrintStream out;
      public PrintStream err;
      public InputStream in;

      final IoApi api;
      
      public ApiV1(IoApi ioApi)
      {
         api = ioApi;

         // The streams are copied from the KB parameters once, when this object is constructed.
         out = api.d_kb.getParams().out;
         err = api.d_kb.getParams().err;
         in = api.d_kb.getParams().in;
      }

      public PrintStream openPrintStream(String filename) throws FileNotFoundException
      {
         File parent = new File(api.d_kb.getParams().out_summary);
         // With out_summary "results/run_summary.csv" and filename "log.txt" the file is
         // "results/log.txt"; PrintStream creates or truncates it.
         File file = new File(parent.getParent(), filename);
         return new PrintStream(file);
      }
   };
}
