// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A "none" sign: a circle with a diagonal bar, in one colour.
 */
public class NoIcon implements Icon {
   private final Color d_color;
   private final int d_w;
   private final int d_h;

   public NoIcon(Color color, int w, int h) {
      d_color = color;
      d_w = w;
      d_h = h;
   }

   @Override
   public void paintIcon(Component c, Graphics g, int x, int y) {
      final Graphics2D g2 = (Graphics2D)g.create();
      try {
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         final int d = Math.min(d_w, d_h) - 2;
         final int cx = x + (d_w - d) / 2;
         final int cy = y + (d_h - d) / 2;
         g2.setColor(d_color);
         g2.setStroke(new BasicStroke(Math.max(1f, d / 10f)));
         g2.drawOval(cx, cy, d, d);
         final double r = d / 2.0;
         final double k = r * Math.sqrt(0.5);
         g2.drawLine((int)(cx + r - k), (int)(cy + r - k), (int)(cx + r + k), (int)(cy + r + k));
      } finally {
         g2.dispose();
      }
   }

   @Override
   public int getIconWidth() {
      return d_w;
   }

   @Override
   public int getIconHeight() {
      return d_h;
   }
}
