// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree model whose nodes can be dragged and dropped onto other nodes.
 */
public interface IDnDTreeModel extends TreeModel {
   /** What is being dragged. */
   interface IDragPacket {
      List<TreePath> getPaths();
   }

   /** A packet of the dragged paths. */
   class DefaultDragPacket implements IDragPacket {
      private final List<TreePath> d_paths;

      public DefaultDragPacket(List<TreePath> paths) {
         d_paths = Collections.unmodifiableList(new ArrayList<>(paths));
      }

      @Override
      public List<TreePath> getPaths() {
         return d_paths;
      }
   }

   /** Makes the packet for dragging these paths. */
   IDragPacket preparePacket(List<? extends TreePath> paths);

   /** Whether a leaf node can take drops (otherwise drops go between nodes). */
   boolean isLeafDroppable(Object dstPathEnd);

   boolean canDrop(IDragPacket packet, Object dstPathEnd);

   /** Drops into a node at a position among its children. */
   void drop(IDragPacket packet, Object dstPathEnd, int position);

   void drop(IDragPacket packet, Object dstPathEnd);

   /** Whether a drag is in progress. */
   boolean isDragging();
}
