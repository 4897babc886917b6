// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui.tool;

/**
 * Told just before the current tool of a {@link ToolManager} changes.
 */
public interface ToolManager$ToolChangeListener {
   void toolWillChanged(Tool oldTool, Tool newTool);
}
