/*
 * Accumulates elapsed time and call counts per string id, keeping one ThreadAccum per id in a map.
 * begin and end pass through to that accumulator, which tracks nesting depth so that only the
 * outermost begin/end pair of an id measures time. getTime and getCount read the totals back, and
 * printSummary prints every id as a table sorted by time, with percentages of a chosen top id. All
 * public methods synchronize on this instance and the counters are shared by all threads rather
 * than kept per thread, so an end on one thread can close an interval that another thread began.
 */
package inferno.sim.profiling;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Not thread safe, but supports running on multiple threads without failing.
 *
 */
public class TimeAccum implements Serializable
{
   static final long serialVersionUID = 1L;

   /**
    * Begin timing on the given object.
    * Timing is accumulated until paused.
    * 
    * If already timing, this function only increases the count for this function.
    */
   public synchronized void begin(String id)
   {
      // The accumulator is created on the first begin of an id and reused by later begins, so the
      // entry lasts until clear removes it.
      ThreadAccum tacc = d_accums.get(id);
      if(tacc == null)
      {
         tacc = new ThreadAccum();
         d_accums.put(id, tacc);
      }
      tacc.begin();
   }

   /**
    * Pause timing for the given object.
    * Accumulating time in seconds for this object is not reset.
    * Ids that were never begun are ignored.
    */
   public synchronized void end(String id)
   {
      ThreadAccum tacc = d_accums.get(id);
      // An end for an id that was never begun does nothing and creates no entry.
      if(tacc == null) return;
      tacc.end();
   }

   /**
    * Fetch the number of times this function was called. 
    * Incremented on begin().
    */
   public synchronized long getCount(String id)
   {
      ThreadAccum tacc = d_accums.get(id);
      return tacc == null
            ? 0
            : tacc.count;
   }

   /**
    * Fetch the number of seconds this function has run,
    * including the currently running interval.
    */
   public synchronized double getTime(String id)
   {
      ThreadAccum tacc = d_accums.get(id);
      return tacc == null
            ? 0.0
            : tacc.getTime();
   }

   /**
    * Dereferences object and removes all stored timing data for the specified id.
    */
   public synchronized void clear(String... idsToClear)
   {
      // Removing an id that is still running discards its open interval, and a later begin starts
      // a fresh accumulator with a count of 1.
      for (String id : idsToClear)
         d_accums.remove(id);
   }

   /**
    * Prints a table of timing information for all actionIds passed as arguments,
    * followed by a total line for TopComputationId.
    * 
    * If no actionIds are passed in, all recorded timers other than TopComputationId are printed.
    * 
    */
   public synchronized void printSummary(PrintStream out, String TopComputationId, String... actionIds)
   {
      //get list of all actionIds with data recorded if only the top id is passed in
      if (actionIds.length == 0)
      {
         //create list of actionIds
         List<String> l_newActionIds = new ArrayList<String>(Math.max(0, d_accums.size() - 1));
         //read list of actionIds
         for (String currentKey : d_accums.keySet())
         {
            //add all actionIds to l_newActionIds, except for the top id
            if (!currentKey.equals(TopComputationId))
               l_newActionIds.add(currentKey);
         }
         //replace actionIds with l_newActionIds
         actionIds = l_newActionIds.toArray(new String[l_newActionIds.size()]);
      }

      //initialize variables
      double totTime = getTime(TopComputationId);
      long   totCnt  = getCount(TopComputationId);
      int    maxLen = 0;
      String fmt    = "";
      String dash   = "";

      //compute size of title
      for (String id : actionIds)
      {
         // The name column is as wide as the longest action id, the top id or the word FUNCTION;
         // for ids "solve" and "render" with top id "main", maxLen is max(6, 4, 8) = 8 and fmt
         // becomes "%-8s".
         int len = id.length();
         if (len > maxLen)
            maxLen = len;
      }

      //set maxLen to the longest string
      if (TopComputationId.length() > maxLen)
         maxLen = TopComputationId.length();

      //set maxLen to the larger value: the length of the word "FUNCTION" or maxLen
      maxLen = Math.max(maxLen, "FUNCTION".length());

      //compute summary display format
      fmt  = "%-" + maxLen + "s";

      //generate dash text (under title)
      for (int i = 0; i < maxLen; ++i)
         dash += "-";

      //print headers
      out.printf(fmt + "  RUN TIME      PERCENT     COUNT     %n", "FUNCTION");
      // The dash run has maxLen characters, so the rule under FUNCTION is exactly as wide as the
      // padded name column.
      out.printf(dash + "  ------------  ----------  ----------%n");

      //sort to find the biggest functions in terms of runtime
      Arrays.sort(actionIds,new Comparator<String>() 
      {
         // Orders ids by descending current time, with ties kept in their existing order because
         // Arrays.sort on objects is stable; getTime can be called here because the caller already
         // holds this monitor and Java monitors are reentrant.
         public int compare(String id1, String id2) {
            double d1 = getTime(id1);
            double d2 = getTime(id2);
            return Double.compare(d2,d1);
         }
      }
      );

      //print data sorted in decreasing order
      for (String id : actionIds)
      {
         double time = getTime(id);
         long   cnt  = getCount(id);

         // Each percentage is the id's share of the top id's time, so the rows need not add up to
         // 100 when timed sections nest or overlap.
         out.printf(fmt + "  %10.3f s  (%6.2f %%)  %10d%n",
                    id, time, time/totTime*100, cnt);
      }

      //print footer and summary
      out.printf(dash + "  ------------  ----------  ----------%n");
      // The footer shows the top id's own time and count, and its percentage is its time divided
      // by itself.
      out.printf(fmt + "  %10.3f s  (%6.2f %%)  %10d%n",
            TopComputationId, totTime, totTime/totTime*100, totCnt);
   }

   ///////////////////////////////////////////////////////////////////////////

   static class ThreadAccum implements Serializable
   {
      static final long serialVersionUID = 1L;

      /**
       * Transient because System.nanoTime values only make sense within one JVM run; -1 means no
       * interval is open.
       */
      private transient long beginTicks = -1;
      /**
       * Nesting depth, meaning begins that have not yet been matched by an end.
       */
      private long           entrance   = 0;
      private long          totalTicks = 0;
      /**
       * Counts every begin, nested ones included; it is package-visible so that getCount can read
       * it directly.
       */
      long                        count = 0;

      public void begin()
      {
         // For begin, begin, end, end: entrance goes 0→1 and starts the clock, 1→2 only counts,
         // 2→1 adds nothing, and 1→0 adds the elapsed time once, leaving count at 2.
         if(entrance++ == 0)
         {
            assert(beginTicks == -1);
            beginTicks = System.nanoTime();
         }
         count++;
      }
      
      public void end()
      {
         entrance--;
         if (entrance == 0)
         {
            long now = System.nanoTime();
            totalTicks += (now - beginTicks);
            beginTicks = -1;
         }
      }

      public boolean isRunning() {
         return entrance > 0;
      }
      
      public double getTime() {
         // Account for currently running thread
         long tmpTotalTicks = totalTicks;
         // Adds the open interval to a local copy only, so reading the time never changes the
         // stored totals.
         if(isRunning()) {
            long now = System.nanoTime();
            tmpTotalTicks += (now-beginTicks);
         }
         // Converts nanoseconds to seconds: 1,500,000,000 ticks becomes 1.5.
         return tmpTotalTicks * 1E-9;
      }

      private void writeObject( ObjectOutputStream out ) throws IOException
      {
         // Moves the elapsed time into totalTicks and restarts beginTicks at now, so the written
         // total includes time up to serialization and a later getTime does not count that span
         // twice.
         if(isRunning()) {
            // Reset beginTicks
            long now   = System.nanoTime();
            totalTicks = totalTicks + (now-beginTicks);
            beginTicks = now;
         }

         out.defaultWriteObject();
      }

      private void readObject( ObjectInputStream in ) throws IOException,ClassNotFoundException
      {
         in.defaultReadObject();
         // entrance is restored, so a timer that was running resumes from the moment of
         // deserialization; time spent while serialized is not counted.
         if(isRunning()) {
            beginTicks = System.nanoTime();
         } else {
            beginTicks = -1;
         }
      }
   }
   /**
    * Hashtable keyed by id, one accumulator per id.
    */
   private Map<String,ThreadAccum> d_accums = new Hashtable<String,ThreadAccum>();
}
