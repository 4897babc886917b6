/*
 * Profiles nested code sections as a tree of AccumNode. Each begin(id) moves to the child with
 * that id under the current node, creating it if needed, and starts its clock. Each end(id) must
 * name the current node; it stops that clock and moves back to the parent, so one id gets separate
 * timings under different parents. pushRollback/execRollback and endAll close every timer opened
 * after a saved node or after the root. printSummary walks the tree depth first and prints each
 * node's share of its parent's time, indented by depth, plus a "*" line when the children leave a
 * noticeable part of the time unmeasured.
 */
package inferno.sim.profiling;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Manage accumulated time for code profiling.
 * Built for use within a single thread.
 * Call begin(id), followed by calls to end(id) in the same order.
 */

public class TimeAccumSingleThread implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   // Thread allowed to use this accumulator
   private Thread       d_thread;

   // Tree of accumulations.
   private AccumNode d_root;
   private AccumNode d_currentNode;

   // Deque of starting points for rolling back timer.
   private Deque<AccumNode> d_rollback;

   /**
    * While true, every public timing call returns at once, rollback push and pop included.
    */
   private boolean d_ignore = false;

   public TimeAccumSingleThread()
   {
      d_rollback = new ArrayDeque<AccumNode>();
      d_thread = null;
      // The root has an empty id and no parent and is never begun itself; its time is filled in
      // only by printSummary.
      d_root = new AccumNode(this, "",null);
      d_currentNode = d_root;
   }

   /**
    * Allow this timer to be effectively disabled.
    * @param val Set TRUE to disable. (default = false)
    */
   public void setIgnore(boolean val)
   {
      d_ignore = val;
   }

   /**
    * Remember the current nesting level so a later execRollback()
    * can end all timers begun after this point.
    */
   public void pushRollback()
   {
      if(d_ignore) return;
      // Saves the current tree node, not a depth, so execRollback stops when that exact node is
      // current again.
      d_rollback.push(d_currentNode);
   }

   /**
    * Unwind the timer stack to the rollback point that was previously pushed.
    */
   public void execRollback()
   {
      if(d_ignore) return;
      // Popping an empty deque throws NoSuchElementException. Each end checks the id and moves one
      // level up until the saved node is current; the saved node itself stays open.
      AccumNode rollback = d_rollback.pop();
      while(d_currentNode != rollback) {
         end(d_currentNode.getId());
      }
   }

   private void enforceSingleThreadRule()
   {
      if(d_thread == null)
         d_thread = Thread.currentThread();
      if(d_thread != Thread.currentThread()) {
         String msg = String.format("ST Accumulator called by unexpected thread. caller=%s expected=%s",
               Thread.currentThread().getName(),
               d_thread.getName());
         throw new IllegalStateException(msg);
      }
   }
   
   /**
    * Begin timing on the given sub function id.
    * Timing is accumulated until paused.
    */
   public void begin(String id)
   {
      if(d_ignore) return;
      // With begin("a") then begin("b") the path is root→a→b; a begin("b") issued at top level
      // instead uses a different node, root→b.
      d_currentNode = d_currentNode.getChildNode(id);
      d_currentNode.begin();
   }

   /**
    * Pause timing for the given sub function id.
    * Accumulating time in seconds for this timer is not reset.
    * If the id does not match what is being timed, throws an IllegalArgumentException.
    */
   public void end(String id)
   {
      if(d_ignore) return;
      // Only the innermost open id may be ended; a null or mismatched id throws before any state
      // changes.
      if(id == null || !id.equals(d_currentNode.getId())) {
         throw new IllegalArgumentException("id="+id+" expected: "+d_currentNode.getId());
      }
      d_currentNode.end();
      d_currentNode = d_currentNode.getParentNode();
   }

   /**
    * Ends all timers that are still open.
    */
   public void endAll()
   {
      if(d_ignore) return;
      // Ends nodes innermost first, which keeps each end call's id check satisfied.
      while(d_currentNode != d_root) {
         end(d_currentNode.getId());
      }
   }

   /**
    * Prints results to out
    */
   public void printSummary(PrintStream out)
  {
     // Auto correct probably-unintentional incomplete calls to endAll()
     if(d_currentNode != d_root) {
        System.err.println("Profiling incomplete. Invoking endAll().");
        endAll();
     }
     
     // Sets the root's time to the sum of the top-level nodes, so top-level lines print as a share
     // of all profiled time; each call adds to the value already stored.
     for(AccumNode node : d_root.getAllChildNodes())
     {
        // Summarize total time spent in profiled threads
        d_root.d_timeAccumNanos += node.d_timeAccumNanos;
     }
     
     for (AccumNode node : d_root.getAllChildNodes())
     {
        printSummaryNode(out,node,0);
     }
   }
  
   /**
    * Returns the time in seconds for the first node with the given name.
    * 
    * Ambiguous time measures can be returned.
    */
   public double getTimeInSeconds(String name)
   {
      // Search for first node by name (BFS)
      Deque<AccumNode> q = new ArrayDeque<AccumNode>();
      q.add(d_root);
      // Breadth-first search over children in first-begin order, so a shallower match wins over a
      // deeper one and siblings are tried in the order they were first begun; an empty name
      // matches the root, and no match returns 0.
      while(!q.isEmpty()) {
         AccumNode node = q.removeFirst();
         if(node.getId().equals(name)) {
            // Nanoseconds converted to seconds.
            return node.getAccumulatedTime()/1e9; 
         }
         // Enqueue more searches
         for(AccumNode cNode : node.getAllChildNodes()) {
            q.add(cNode);
         }
      }
      return 0.;
   }
   
  private void printSummaryNode(PrintStream out, AccumNode node, int level)
  {
     // Top-level nodes use the root's summed time as their parent time; only the root has no
     // parent, and then the ratio is 100%.
     long nodeTime = node.getAccumulatedTime();
     // This is a sanity check when coming from the top level.
     long     parentTime = node.getParentNode() != null
           ? node.getParentNode().getAccumulatedTime() 
           : nodeTime;
     printSummaryLine(out, node.getId(), parentTime, nodeTime, level);
     long childTimeSum = 0;
     for (AccumNode childNode : node.getAllChildNodes())
     {
        // Children are printed right after their parent, one level deeper, which gives the
        // depth-first indented layout.
        printSummaryNode(out, childNode, level+1);
        childTimeSum += childNode.getAccumulatedTime();
     }
     
     // Print the unmeasured leaf if it is large
     if(!node.getAllChildNodes().isEmpty() && childTimeSum < nodeTime) {
        long unmeasTime = (nodeTime - childTimeSum);
        // Prints the unmeasured rest only when it is more than 1% of the node: for a node time of
        // 1000 and children summing to 985 the rest is 15 and 1500 > 1000, so a "*" line is
        // printed; with children at 995 the rest is 5, 500 < 1000, and nothing is printed.
        if(nodeTime < 100 * unmeasTime) {
           printSummaryLine(out, "*", nodeTime, unmeasTime, level+1);
        }
     }
  }
  
  private void printSummaryLine(PrintStream out, String id, long parentTime, long nodeTime, int level)
  {
     String prefix = "";
     int length = level*3;
     if(0<length)
     {
        // Pads one space to width 3×level; level 2 gives six spaces, and level 0 gets no prefix.
        prefix = String.format("%1$" + length + "s", " ");
     }
     
     double ratio = ((double)nodeTime)/(double)parentTime; 
     String name = prefix+id;
     String percent = prefix+String.format("%.1f%%",ratio * 100.0);
     // The name, prefix included, is left-aligned in 30 columns, and the percentage carries the
     // same prefix so that values also step inward by depth.
     out.printf("%-30s %s%n", name, percent);
  }
  
  public static void main(String[] args) throws Throwable
  {
     TimeAccumSingleThread t1 = new TimeAccumSingleThread();
     
     Object ignore = new Object();
     // wait(1) requires holding the object's monitor, so the demo takes it here and uses wait as a
     // pause of about a millisecond.
     synchronized(ignore) {
     t1.begin("loop");

     for(int i=0; i<10; ++i) {
        t1.begin("a");
        ignore.wait(1);
        t1.begin("1");
        ignore.wait(1);
        t1.end("1");
        t1.begin("2");
        ignore.wait(1);
        t1.end("2");
        t1.end("a");

        t1.begin("b");
        ignore.wait(3);
        t1.end("b");
      }

      t1.end("loop");
    }
    
    // Prints loop, with a (and 1 and 2 under it) and b beneath it, each as a percentage of its
    // parent.
    t1.printSummary(System.err);
  }
  
  static class AccumNode implements Serializable
  {
     private static final long serialVersionUID = 1L;
     
     private        String   d_id;
     private        AccumNode   d_parent; 
     /**
      * Starts as the shared immutable empty map and is replaced by a LinkedHashMap on the first
      * child, so insertion order decides print and search order.
      */
     private        Map<String,AccumNode> d_children;
     /*package*/    long     d_timeAccumNanos;
     private        long     d_tStart;
     private        long     d_count;
     final TimeAccumSingleThread owner;
     
     public AccumNode(TimeAccumSingleThread owner, String id,AccumNode parent)
     {
        this.owner   = owner;
        d_id         = id;
        d_parent     = parent;
        // Deal with memory concerns until we know we need a map
        d_children   = Collections.emptyMap();
     }
     
     public String getId()
     {
        return d_id;
     }

     public AccumNode getChildNode(String id)
     {
        if(!d_children.containsKey(id)) {
           // Add this child
           AccumNode node = new AccumNode(owner, id, this);
           // The empty map cannot take entries, so it is swapped for a real map before the first
           // put.
           if(d_children.isEmpty()) {
              d_children = new LinkedHashMap<String, TimeAccumSingleThread.AccumNode>();
           }
           d_children.put(id, node);
        }
        return d_children.get(id);
     }
     
     public Collection<AccumNode> getAllChildNodes()
     {
        return d_children.values();
     }
     
     public AccumNode getParentNode()
     {
        return d_parent;
     }
     
     public void begin()
     {
        // Only the latest start is kept, which is enough because the tree walk never has the same
        // node open twice.
        d_tStart = System.nanoTime();
     }
     
     public void end()
     {
        // The count increases on end, so an interval that is still open is not yet counted.
        d_count++;
        d_timeAccumNanos += System.nanoTime() - d_tStart;
     }
     
     public long getAccumulatedTime()
     {
        return d_timeAccumNanos;
     }
     
     public long getCount()
     {
        return d_count;
     }
  }
}
