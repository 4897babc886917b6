// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A frame whose window close goes through {@link #close()}, which a subclass may refuse.
 */
public class guiFrame extends JFrame {
   private static final long serialVersionUID = 1L;

   public guiFrame(String title) {
      super(title);
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            close();
         }
      });
   }

   /** Hides the frame; returns whether it was closed. */
   public boolean close() {
      setVisible(false);
      return true;
   }
}
