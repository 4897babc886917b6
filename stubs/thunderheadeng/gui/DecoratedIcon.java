// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with a small decoration drawn over one of its corners.
 */
public class DecoratedIcon implements Icon {
   public static final int TOP_LEFT = 0;
   public static final int TOP_RIGHT = 1;
   public static final int BOTTOM_LEFT = 2;
   public static final int BOTTOM_RIGHT = 3;

   private final Icon d_base;
   private final Icon d_decoration;
   private final int d_corner;

   /**
    * @param corner {@link #TOP_LEFT}, {@link #TOP_RIGHT}, {@link #BOTTOM_LEFT} or
    *        {@link #BOTTOM_RIGHT}
    */
   public DecoratedIcon(Icon base, Icon decoration, int corner) {
      d_base = base;
      d_decoration = decoration;
      d_corner = corner;
   }

   public Icon getBase() {
      return d_base;
   }

   @Override
   public void paintIcon(Component c, Graphics g, int x, int y) {
      if (d_base != null)
         d_base.paintIcon(c, g, x, y);
      if (d_decoration == null)
         return;
      final int dx = d_corner == TOP_RIGHT || d_corner == BOTTOM_RIGHT ? getIconWidth() - d_decoration.getIconWidth() : 0;
      final int dy = d_corner == BOTTOM_LEFT || d_corner == BOTTOM_RIGHT ? getIconHeight() - d_decoration.getIconHeight() : 0;
      d_decoration.paintIcon(c, g, x + dx, y + dy);
   }

   @Override
   public int getIconWidth() {
      return Math.max(d_base == null ? 0 : d_base.getIconWidth(), d_decoration == null ? 0 : d_decoration.getIconWidth());
   }

   @Override
   public int getIconHeight() {
      return Math.max(d_base == null ? 0 : d_base.getIconHeight(), d_decoration == null ? 0 : d_decoration.getIconHeight());
   }
}
