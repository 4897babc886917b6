// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;

/**
 * Shows the wait cursor over one window while work runs. Calls nest: the cursor goes back to
 * normal at the last {@link #endWaitCursor()}. Blocking shows the glass pane, so mouse clicks do
 * not reach the window meanwhile.
 */
public class WaitCursorMgr {
   private final Window d_fixedWindow;
   private Window d_window;
   private int d_depth = 0;
   private boolean d_blocking = false;
   private Component d_oldGlass = null;

   public WaitCursorMgr(Window window) {
      d_fixedWindow = window;
      d_window = window;
   }

   /** A manager for whichever window is active when the wait starts. */
   public WaitCursorMgr() {
      this(null);
   }

   public Window getWindow() {
      return d_window;
   }

   public synchronized boolean isWaiting() {
      return d_depth > 0;
   }

   /**
    * Shows the wait cursor.
    *
    * @param block whether mouse input to the window is blocked until the end
    */
   public synchronized void beginWaitCursor(boolean block) {
      if (d_depth++ > 0)
         return;
      if (d_fixedWindow == null)
         d_window = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
      if (d_window == null)
         return;
      final Cursor wait = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
      d_window.setCursor(wait);
      if (block && d_window instanceof RootPaneContainer) {
         final JRootPane root = ((RootPaneContainer)d_window).getRootPane();
         d_oldGlass = root.getGlassPane();
         final JComponent glass = new javax.swing.JPanel();
         glass.setOpaque(false);
         glass.addMouseListener(new MouseAdapter() {
         });
         glass.setCursor(wait);
         root.setGlassPane(glass);
         glass.setVisible(true);
         d_blocking = true;
      }
   }

   /** Ends one {@link #beginWaitCursor(boolean)}. */
   public synchronized void endWaitCursor() {
      if (d_depth == 0 || --d_depth > 0 || d_window == null)
         return;
      d_window.setCursor(Cursor.getDefaultCursor());
      if (d_blocking && d_window instanceof RootPaneContainer) {
         final JRootPane root = ((RootPaneContainer)d_window).getRootPane();
         root.getGlassPane().setVisible(false);
         if (d_oldGlass != null)
            root.setGlassPane(d_oldGlass);
         d_oldGlass = null;
         d_blocking = false;
      }
   }
}
