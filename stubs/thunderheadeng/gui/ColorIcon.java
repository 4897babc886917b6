// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A rectangle of one colour, with an optional dark border.
 */
public class ColorIcon implements Icon {
   private final Color d_color;
   private final int d_w;
   private final int d_h;
   private final int d_border;

   /**
    * @param border width of the border in pixels; 0 for none
    */
   public ColorIcon(Color color, int w, int h, int border) {
      d_color = color;
      d_w = w;
      d_h = h;
      d_border = border;
   }

   public Color getColor() {
      return d_color;
   }

   @Override
   public void paintIcon(Component c, Graphics g, int x, int y) {
      if (d_border > 0) {
         g.setColor(Color.darkGray);
         g.fillRect(x, y, d_w, d_h);
      }
      g.setColor(d_color);
      g.fillRect(x + d_border, y + d_border, d_w - 2 * d_border, d_h - 2 * d_border);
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
