// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.Icon;

/**
 * An icon drawn through an image operation (e.g. greyed).
 */
public class FilteredIcon implements Icon {
   private final Icon d_base;
   private final BufferedImageOp d_op;

   public FilteredIcon(Icon base, BufferedImageOp op) {
      d_base = base;
      d_op = op;
   }

   @Override
   public void paintIcon(Component c, Graphics g, int x, int y) {
      final int w = getIconWidth();
      final int h = getIconHeight();
      if (w <= 0 || h <= 0)
         return;
      final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      final Graphics ig = img.getGraphics();
      d_base.paintIcon(c, ig, 0, 0);
      ig.dispose();
      g.drawImage(d_op.filter(img, null), x, y, null);
   }

   @Override
   public int getIconWidth() {
      return d_base.getIconWidth();
   }

   @Override
   public int getIconHeight() {
      return d_base.getIconHeight();
   }
}
