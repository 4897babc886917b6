// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.tool;

/**
 * A tool of a view (select, draw, navigate...). A {@link ToolManager} activates one tool at a
 * time; the tool then listens to the input of the view until it is deactivated.
 */
public abstract class Tool {
   /** Starts listening to the view. */
   public abstract void activate();

   /** Stops listening to the view. */
   public abstract void deactivate();

   /** Drops the operation in progress; true when there was one. */
   public abstract boolean cancel();

   /** Ends the operation in progress, keeping its result. */
   public abstract void finish();
}
