// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/**
 * A read-only HTML text that wraps at a width; links can open in the browser.
 */
public class HTMLLabel extends JEditorPane {
   private static final long serialVersionUID = 1L;

   private final String d_html;
   private int d_width;
   private boolean d_wrap = true;
   private boolean d_openLinks = false;

   public HTMLLabel(String html, int width) {
      super("text/html", "");
      d_html = html;
      d_width = width;
      setEditable(false);
      setOpaque(false);
      setBorder(null);
      putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
      setFont(UIManager.getFont("Label.font"));
      addHyperlinkListener(e -> {
         if (!d_openLinks || e.getEventType() != HyperlinkEvent.EventType.ACTIVATED || e.getURL() == null)
            return;
         try {
            Desktop.getDesktop().browse(new URI(e.getURL().toString()));
         } catch (Exception ex) {
            java.awt.Toolkit.getDefaultToolkit().beep();
         }
      });
      refresh();
   }

   private void refresh() {
      String body = d_html == null ? "" : d_html;
      if (body.regionMatches(true, 0, "<html>", 0, 6))
         body = body.substring(6);
      if (body.toLowerCase().endsWith("</html>"))
         body = body.substring(0, body.length() - 7);
      setText(d_wrap && d_width > 0 ? "<html><div style='width:" + d_width + "px'>" + body + "</div></html>"
                                    : "<html><nobr>" + body + "</nobr></html>");
   }

   public void setPreferredWidth(int width) {
      d_width = width;
      refresh();
   }

   public void setWrapEnabled(boolean wrap) {
      d_wrap = wrap;
      refresh();
   }

   /** Whether clicking a link opens it in the web browser. */
   public void setOpenLinksAsWebpages(boolean open) {
      d_openLinks = open;
   }
}
