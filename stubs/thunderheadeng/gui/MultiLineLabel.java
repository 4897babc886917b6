// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only label whose text wraps at word boundaries over several lines.
 */
public class MultiLineLabel extends JTextArea {
   private static final long serialVersionUID = 1L;

   public MultiLineLabel() {
      this("");
   }

   public MultiLineLabel(String text) {
      super(text);
      setEditable(false);
      setFocusable(false);
      setLineWrap(true);
      setWrapStyleWord(true);
      setOpaque(false);
      setBorder(null);
      setFont(UIManager.getFont("Label.font"));
      setForeground(UIManager.getColor("Label.foreground"));
   }
}
