// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

/**
 * A data series of a {@link Graph}: point indexes and the x and y of each.
 */
public interface ISeries {
   String getName();

   Color getColor();

   /** The indexes of the points, in drawing order. */
   IntStream getIndexes();

   IntToDoubleFunction getX();

   IntToDoubleFunction getY();

   /** Marker shape: 6 to 13 are shapes, other values draw no marker. */
   int getMarkStyle();

   /** Line style: 0 solid, 1 to 4 dashed patterns, other values draw no line. */
   int getLineStyle();

   int getLineWidth();
}
