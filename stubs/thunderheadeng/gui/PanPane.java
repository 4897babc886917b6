// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * A scroll pane whose view can also be panned by dragging with the middle mouse button.
 */
public class PanPane extends JScrollPane {
   private static final long serialVersionUID = 1L;

   /** An edge of the view to scroll to. */
   public enum ScrollDir {
      LEFT, RIGHT, TOP, BOTTOM
   }

   private Point d_dragStart = null;
   private Point d_viewStart = null;

   /** Scrolls the view to one of its edges. */
   protected void scroll(ScrollDir dir) {
      final JViewport vp = getViewport();
      if (vp.getView() == null)
         return;
      final Rectangle view = vp.getView().getBounds();
      final Point p = vp.getViewPosition();
      switch (dir) {
      case LEFT:
         p.x = 0;
         break;
      case RIGHT:
         p.x = Math.max(0, view.width - vp.getWidth());
         break;
      case TOP:
         p.y = 0;
         break;
      default:
         p.y = Math.max(0, view.height - vp.getHeight());
         break;
      }
      vp.setViewPosition(p);
   }

   public PanPane() {
      super();
      getVerticalScrollBar().setUnitIncrement(16);
      getHorizontalScrollBar().setUnitIncrement(16);
      final MouseAdapter pan = new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            if (!SwingUtilities.isMiddleMouseButton(e))
               return;
            d_dragStart = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), PanPane.this);
            d_viewStart = getViewport().getViewPosition();
            setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
         }

         @Override
         public void mouseDragged(MouseEvent e) {
            if (d_dragStart == null)
               return;
            final Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), PanPane.this);
            final JViewport vp = getViewport();
            if (vp.getView() == null)
               return;
            final Rectangle view = vp.getView().getBounds();
            final int x = Math.max(0, Math.min(view.width - vp.getWidth(), d_viewStart.x - (p.x - d_dragStart.x)));
            final int y = Math.max(0, Math.min(view.height - vp.getHeight(), d_viewStart.y - (p.y - d_dragStart.y)));
            vp.setViewPosition(new Point(x, y));
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            d_dragStart = null;
            setCursor(Cursor.getDefaultCursor());
         }
      };
      getViewport().addMouseListener(pan);
      getViewport().addMouseMotionListener(pan);
   }
}
