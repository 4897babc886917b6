// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * A tree whose selected nodes can be dragged onto other nodes; the {@link IDnDTreeModel} decides
 * what may be dropped where and does the move.
 */
public abstract class AbstractDnDTree extends JTree {
   private static final long serialVersionUID = 1L;

   private static final DataFlavor PACKET_FLAVOR = new DataFlavor(IDnDTreeModel.IDragPacket.class, "Tree nodes");

   protected AbstractDnDTree(IDnDTreeModel model) {
      super(model);
      setDragEnabled(true);
      setDropMode(DropMode.ON_OR_INSERT);
      setTransferHandler(new TransferHandler() {
         private static final long serialVersionUID = 1L;

         @Override
         public int getSourceActions(JComponent c) {
            return MOVE;
         }

         @Override
         protected Transferable createTransferable(JComponent c) {
            final TreePath[] paths = getSelectionPaths();
            if (paths == null || paths.length == 0)
               return null;
            final List<TreePath> l = Arrays.asList(paths);
            final IDnDTreeModel.IDragPacket packet = dndModel().preparePacket(l);
            return new Transferable() {
               @Override
               public DataFlavor[] getTransferDataFlavors() {
                  return new DataFlavor[] { PACKET_FLAVOR };
               }

               @Override
               public boolean isDataFlavorSupported(DataFlavor f) {
                  return PACKET_FLAVOR.equals(f);
               }

               @Override
               public Object getTransferData(DataFlavor f) {
                  return packet;
               }
            };
         }

         private IDnDTreeModel.IDragPacket packet(TransferSupport s) {
            try {
               return (IDnDTreeModel.IDragPacket)s.getTransferable().getTransferData(PACKET_FLAVOR);
            } catch (Exception e) {
               return null;
            }
         }

         @Override
         public boolean canImport(TransferSupport s) {
            if (!s.isDrop() || !s.isDataFlavorSupported(PACKET_FLAVOR))
               return false;
            final JTree.DropLocation loc = (JTree.DropLocation)s.getDropLocation();
            final TreePath p = loc.getPath();
            final IDnDTreeModel.IDragPacket pk = packet(s);
            if (p == null || pk == null)
               return false;
            final Object node = p.getLastPathComponent();
            if (loc.getChildIndex() < 0 && dndModel().isLeaf(node) && !dndModel().isLeafDroppable(node))
               return false;
            return dndModel().canDrop(pk, node);
         }

         @Override
         public boolean importData(TransferSupport s) {
            if (!canImport(s))
               return false;
            final JTree.DropLocation loc = (JTree.DropLocation)s.getDropLocation();
            final Object node = loc.getPath().getLastPathComponent();
            final IDnDTreeModel.IDragPacket pk = packet(s);
            if (loc.getChildIndex() >= 0)
               dndModel().drop(pk, node, loc.getChildIndex());
            else
               dndModel().drop(pk, node);
            return true;
         }
      });
   }

   private boolean d_selectOnCollapse = true;

   /** Whether collapsing a node whose descendant is selected selects the node. */
   public void setSelectNodeOnCollapse(boolean select) {
      d_selectOnCollapse = select;
   }

   public boolean isSelectNodeOnCollapse() {
      return d_selectOnCollapse;
   }

   /** Without select-on-collapse, the selection inside a collapsed node is kept. */
   @Override
   protected boolean removeDescendantSelectedPaths(TreePath path, boolean includePath) {
      return d_selectOnCollapse && super.removeDescendantSelectedPaths(path, includePath);
   }

   /**
    * The path of the row at a point, counting the whole width of the row (not only the node's
    * label); null below the last row.
    */
   public TreePath getExtendedPathForLocation(int x, int y) {
      final int row = getClosestRowForLocation(x, y);
      if (row < 0)
         return null;
      final java.awt.Rectangle b = getRowBounds(row);
      if (b == null || y < b.y || y >= b.y + b.height)
         return null;
      return getPathForRow(row);
   }

   private IDnDTreeModel dndModel() {
      return (IDnDTreeModel)getModel();
   }
}
