// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/**
 * A label showing a web address as a link; clicking opens it in the browser.
 */
public class guiURLLabel extends JLabel {
   private static final long serialVersionUID = 1L;

   private final String d_url;

   public guiURLLabel(String url) {
      this(url, url);
   }

   public guiURLLabel(String text, String url) {
      super("<html><a href=\"" + url + "\">" + guiUtil.escapeHTML(text) + "</a></html>");
      d_url = url;
      setToolTipText(url);
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            open();
         }
      });
   }

   public String getURL() {
      return d_url;
   }

   private void open() {
      try {
         if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            Desktop.getDesktop().browse(new URI(d_url));
      } catch (Exception e) {
         java.awt.Toolkit.getDefaultToolkit().beep();
      }
   }
}
