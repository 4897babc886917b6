// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * A text shown at a point (in data coordinates) of a {@link Graph}.
 */
public class Graph$Annotation {
   public final String text;
   public final Point2D pos;
   public final Color color;

   public Graph$Annotation(String text, Point2D pos, Color color) {
      this.text = text;
      this.pos = pos;
      this.color = color;
   }
}
