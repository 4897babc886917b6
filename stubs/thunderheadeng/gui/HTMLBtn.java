// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button whose text is shown as HTML, so it can hold markup and wrap over several lines.
 */
public class HTMLBtn extends JButton {
   private static final long serialVersionUID = 1L;

   private boolean d_wrap = false;
   private int d_prefWidth = -1;
   private String d_rawText = "";

   public HTMLBtn() {
      this("");
   }

   public HTMLBtn(String text) {
      super();
      setHorizontalAlignment(LEFT);
      setText(text);
   }

   public HTMLBtn(Action a) {
      super(a);
      setHorizontalAlignment(LEFT);
   }

   /** Sets the text; plain text is wrapped in html tags. */
   @Override
   public void setText(String text) {
      d_rawText = text == null ? "" : text;
      super.setText(toHtml(d_rawText));
   }

   /** The text as it was given, before it was wrapped in html tags. */
   public String getRawText() {
      return d_rawText;
   }

   private String toHtml(String text) {
      if (text.isEmpty())
         return text;
      String body = text;
      if (body.regionMatches(true, 0, "<html>", 0, 6))
         body = body.substring(6);
      if (body.regionMatches(true, body.length() - 7, "</html>", 0, 7) && body.length() >= 7)
         body = body.substring(0, body.length() - 7);
      if (d_wrap && d_prefWidth > 0)
         return "<html><div style='width:" + d_prefWidth + "px'>" + body + "</div></html>";
      if (!d_wrap)
         body = "<nobr>" + body + "</nobr>";
      return "<html>" + body + "</html>";
   }

   /** Whether long text wraps to the preferred width. */
   public void setWrapEnabled(boolean wrap) {
      d_wrap = wrap;
      setText(d_rawText);
   }

   /** The width the text wraps at, in pixels. */
   public void setPreferredWidth(int width) {
      d_prefWidth = width;
      setText(d_rawText);
   }

   @Override
   public Dimension getPreferredSize() {
      final Dimension d = super.getPreferredSize();
      if (d_prefWidth > 0 && !d_wrap)
         d.width = Math.max(d.width, d_prefWidth);
      return d;
   }
}
