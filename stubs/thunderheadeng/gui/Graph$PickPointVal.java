// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

/**
 * The point a {@link Graph#pickPoint(int, int, int, Graph$PickPointVal)} found: its series and
 * index.
 */
public class Graph$PickPointVal {
   public ISeries series = null;
   public int i = -1;
   /** Distance in pixels from the picked position. */
   public double dist = Double.POSITIVE_INFINITY;

   public Graph$PickPointVal() {
   }
}
