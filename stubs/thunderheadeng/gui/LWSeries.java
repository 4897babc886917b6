// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * A lightweight series: its data is made by suppliers of the point indexes and of the x and y
 * functions (an {@link IntToDoubleFunction} or an {@link IntFunction} of numbers), called when
 * the series is opened. Closing drops the data.
 */
public class LWSeries implements ISeries {
   private Supplier<IntStream> d_indexes;
   private Supplier<?> d_xSrc;
   private Supplier<?> d_ySrc;
   private String d_name;
   private final Color d_color;
   private final int d_mark;
   private final int d_line;
   private final int d_width;

   private int[] d_idx = null;
   private IntToDoubleFunction d_x = null;
   private IntToDoubleFunction d_y = null;
   private double d_minX, d_maxX, d_minY, d_maxY;
   private boolean d_boundsValid = false;

   public LWSeries(Supplier<IntStream> indexes, Supplier<?> x, Supplier<?> y, String name, Color color, int markStyle,
                   int lineStyle, int lineWidth) {
      d_indexes = indexes;
      d_xSrc = x;
      d_ySrc = y;
      d_name = name;
      d_color = color;
      d_mark = markStyle;
      d_line = lineStyle;
      d_width = lineWidth;
   }

   private static IntToDoubleFunction toFunc(Object f) {
      if (f instanceof IntToDoubleFunction)
         return (IntToDoubleFunction)f;
      if (f instanceof IntFunction) {
         final IntFunction<?> g = (IntFunction<?>)f;
         return i -> {
            final Object v = g.apply(i);
            return v instanceof Number ? ((Number)v).doubleValue() : Double.NaN;
         };
      }
      throw new IllegalArgumentException("Not a function of point indexes: " + f);
   }

   /** Makes the data from the suppliers. */
   public void open() {
      d_idx = d_indexes.get().toArray();
      d_x = toFunc(d_xSrc.get());
      d_y = toFunc(d_ySrc.get());
      d_boundsValid = false;
   }

   /** Drops the data. */
   public void close() {
      d_idx = null;
      d_x = null;
      d_y = null;
      d_boundsValid = false;
   }

   public boolean isOpen() {
      return d_idx != null;
   }

   /** Replaces the data sources; an open series is opened again. */
   public void setData(Supplier<IntStream> indexes, Supplier<?> x, Supplier<?> y) {
      d_indexes = indexes;
      d_xSrc = x;
      d_ySrc = y;
      if (isOpen())
         open();
   }

   public Supplier<IntStream> getIndexesSrc() {
      return d_indexes;
   }

   /** The source of the x function, typed as the caller reads it. */
   @SuppressWarnings("unchecked")
   public <S> Supplier<S> getXSrc() {
      return (Supplier<S>)d_xSrc;
   }

   /** The source of the y function, typed as the caller reads it. */
   @SuppressWarnings("unchecked")
   public <S> Supplier<S> getYSrc() {
      return (Supplier<S>)d_ySrc;
   }

   public void setName(String name) {
      d_name = name;
   }

   @Override
   public String getName() {
      return d_name;
   }

   @Override
   public Color getColor() {
      return d_color;
   }

   @Override
   public IntStream getIndexes() {
      if (!isOpen())
         open();
      return IntStream.of(d_idx);
   }

   @Override
   public IntToDoubleFunction getX() {
      if (!isOpen())
         open();
      return d_x;
   }

   @Override
   public IntToDoubleFunction getY() {
      if (!isOpen())
         open();
      return d_y;
   }

   @Override
   public int getMarkStyle() {
      return d_mark;
   }

   @Override
   public int getLineStyle() {
      return d_line;
   }

   @Override
   public int getLineWidth() {
      return d_width;
   }

   /** Computes the data bounds (opening the series when needed). */
   public void makeBoundsValid() {
      if (d_boundsValid && isOpen())
         return;
      if (!isOpen())
         open();
      d_minX = d_minY = Double.POSITIVE_INFINITY;
      d_maxX = d_maxY = Double.NEGATIVE_INFINITY;
      for (int i : d_idx) {
         final double x = d_x.applyAsDouble(i);
         final double y = d_y.applyAsDouble(i);
         if (!Double.isNaN(x) && !Double.isInfinite(x)) {
            d_minX = Math.min(d_minX, x);
            d_maxX = Math.max(d_maxX, x);
         }
         if (!Double.isNaN(y) && !Double.isInfinite(y)) {
            d_minY = Math.min(d_minY, y);
            d_maxY = Math.max(d_maxY, y);
         }
      }
      if (d_minX > d_maxX)
         d_minX = d_maxX = 0;
      if (d_minY > d_maxY)
         d_minY = d_maxY = 0;
      d_boundsValid = true;
   }

   public double getMinX() {
      makeBoundsValid();
      return d_minX;
   }

   public double getMaxX() {
      makeBoundsValid();
      return d_maxX;
   }

   public double getMinY() {
      makeBoundsValid();
      return d_minY;
   }

   public double getMaxY() {
      makeBoundsValid();
      return d_maxY;
   }

   @Override
   public String toString() {
      return d_name;
   }
}
