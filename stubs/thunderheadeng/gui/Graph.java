// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * An x-y line graph: titles, axes with ticks, series drawn as lines and/or markers, a legend and
 * text annotations. The ranges are fixed or fitted to the series.
 */
public class Graph extends JPanel {
   private static final long serialVersionUID = 1L;

   private static final int MARGIN_L = 60, MARGIN_R = 20, MARGIN_T = 30, MARGIN_B = 45;
   private static final float[][] DASHES = { null, { 8f, 4f }, { 2f, 3f }, { 8f, 3f, 2f, 3f }, { 14f, 6f } };

   private final List<LWSeries> d_series = new ArrayList<>();
   private final List<Graph$Annotation> d_annotations = new ArrayList<>();
   private String d_title = "", d_xTitle = "", d_yTitle = "";
   private boolean d_autoX = true, d_autoY = true, d_legend = true;
   private double d_minX = 0, d_maxX = 1, d_minY = 0, d_maxY = 1;

   public Graph() {
      setBackground(Color.white);
      setOpaque(true);
      setPreferredSize(new Dimension(500, 350));
   }

   public void setTitle(String t) {
      d_title = t == null ? "" : t;
      repaint();
   }

   public void setXTitle(String t) {
      d_xTitle = t == null ? "" : t;
      repaint();
   }

   public void setYTitle(String t) {
      d_yTitle = t == null ? "" : t;
      repaint();
   }

   public void setAutoRangeX(boolean b) {
      d_autoX = b;
      repaint();
   }

   public void setAutoRangeY(boolean b) {
      d_autoY = b;
      repaint();
   }

   /** Sets the x range (and stops fitting it to the data). */
   public void setRangeX(double min, double max) {
      d_minX = min;
      d_maxX = max;
      d_autoX = false;
      repaint();
   }

   /** Sets the y range (and stops fitting it to the data). */
   public void setRangeY(double min, double max) {
      d_minY = min;
      d_maxY = max;
      d_autoY = false;
      repaint();
   }

   public void setLegendVisible(boolean b) {
      d_legend = b;
      repaint();
   }

   public boolean addSeries(LWSeries s) {
      if (s == null || d_series.contains(s))
         return false;
      d_series.add(s);
      repaint();
      return true;
   }

   public boolean removeSeries(LWSeries s) {
      final boolean r = d_series.remove(s);
      if (r)
         repaint();
      return r;
   }

   public boolean addAnnotation(Graph$Annotation a) {
      return a != null && d_annotations.add(a);
   }

   public boolean removeAnnotation(Graph$Annotation a) {
      return d_annotations.remove(a);
   }

   /** Removes every series and annotation. */
   public void reset() {
      d_series.clear();
      d_annotations.clear();
      repaint();
   }

   /** The data range shown, fitted to the series where the range is automatic. */
   public Rectangle2D.Double getDrawBounds() {
      double minX = d_minX, maxX = d_maxX, minY = d_minY, maxY = d_maxY;
      if (d_autoX || d_autoY) {
         double ax0 = Double.POSITIVE_INFINITY, ax1 = Double.NEGATIVE_INFINITY;
         double ay0 = Double.POSITIVE_INFINITY, ay1 = Double.NEGATIVE_INFINITY;
         for (LWSeries s : d_series) {
            s.makeBoundsValid();
            ax0 = Math.min(ax0, s.getMinX());
            ax1 = Math.max(ax1, s.getMaxX());
            ay0 = Math.min(ay0, s.getMinY());
            ay1 = Math.max(ay1, s.getMaxY());
         }
         if (d_autoX && ax0 <= ax1) {
            minX = ax0;
            maxX = ax1;
         }
         if (d_autoY && ay0 <= ay1) {
            minY = ay0;
            maxY = ay1 + (ay1 - ay0) * 0.05;
         }
      }
      if (maxX <= minX)
         maxX = minX + 1;
      if (maxY <= minY)
         maxY = minY + 1;
      return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
   }

   private Rectangle2D.Double plotArea() {
      return new Rectangle2D.Double(MARGIN_L, MARGIN_T, Math.max(1, getWidth() - MARGIN_L - MARGIN_R),
                                    Math.max(1, getHeight() - MARGIN_T - MARGIN_B));
   }

   private double px(double x, Rectangle2D.Double b, Rectangle2D.Double a) {
      return a.x + (x - b.x) / b.width * a.width;
   }

   private double py(double y, Rectangle2D.Double b, Rectangle2D.Double a) {
      return a.y + a.height - (y - b.y) / b.height * a.height;
   }

   /**
    * Finds the point of a series nearest a pixel position, within a radius in pixels.
    *
    * @return whether one was found (then written into the value)
    */
   public boolean pickPoint(int x, int y, int radius, Graph$PickPointVal val) {
      final Rectangle2D.Double b = getDrawBounds();
      final Rectangle2D.Double a = plotArea();
      boolean found = false;
      for (LWSeries s : d_series) {
         final int[] idx = s.getIndexes().toArray();
         for (int i : idx) {
            final double d = Math.hypot(px(s.getX().applyAsDouble(i), b, a) - x, py(s.getY().applyAsDouble(i), b, a) - y);
            if (d <= radius && d < val.dist) {
               val.dist = d;
               val.series = s;
               val.i = i;
               found = true;
            }
         }
      }
      return found;
   }

   private static double niceStep(double span, int n) {
      final double raw = span / Math.max(1, n);
      final double mag = Math.pow(10, Math.floor(Math.log10(raw)));
      final double r = raw / mag;
      return (r < 1.5 ? 1 : r < 3 ? 2 : r < 7 ? 5 : 10) * mag;
   }

   private static String fmt(double v) {
      if (Math.abs(v) < 1e-12)
         return "0";
      return Math.abs(v) >= 1e5 || Math.abs(v) < 1e-3 ? String.format("%.2e", v) : String.format("%.4g", v).replaceAll("\\.?0+$", "");
   }

   @Override
   protected void paintComponent(Graphics g0) {
      super.paintComponent(g0);
      final Graphics2D g = (Graphics2D)g0.create();
      try {
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         final Rectangle2D.Double b = getDrawBounds();
         final Rectangle2D.Double a = plotArea();
         final FontMetrics fm = g.getFontMetrics();

         // grid and ticks
         g.setColor(new Color(225, 225, 225));
         final double sx = niceStep(b.width, 8), sy = niceStep(b.height, 6);
         g.setColor(Color.darkGray);
         for (double t = Math.ceil(b.x / sx) * sx; t <= b.x + b.width + 1e-9 * sx; t += sx) {
            final int xx = (int)px(t, b, a);
            g.setColor(new Color(230, 230, 230));
            g.drawLine(xx, (int)a.y, xx, (int)(a.y + a.height));
            g.setColor(Color.darkGray);
            final String s = fmt(t);
            g.drawString(s, xx - fm.stringWidth(s) / 2, (int)(a.y + a.height) + fm.getAscent() + 3);
         }
         for (double t = Math.ceil(b.y / sy) * sy; t <= b.y + b.height + 1e-9 * sy; t += sy) {
            final int yy = (int)py(t, b, a);
            g.setColor(new Color(230, 230, 230));
            g.drawLine((int)a.x, yy, (int)(a.x + a.width), yy);
            g.setColor(Color.darkGray);
            final String s = fmt(t);
            g.drawString(s, (int)a.x - fm.stringWidth(s) - 4, yy + fm.getAscent() / 2);
         }
         g.setColor(Color.black);
         g.draw(a);

         // titles
         final Font f = g.getFont();
         g.setFont(f.deriveFont(Font.BOLD));
         g.drawString(d_title, (getWidth() - g.getFontMetrics().stringWidth(d_title)) / 2, MARGIN_T - 10);
         g.setFont(f);
         g.drawString(d_xTitle, (int)(a.x + (a.width - fm.stringWidth(d_xTitle)) / 2), getHeight() - 6);
         final AffineTransform old = g.getTransform();
         g.rotate(-Math.PI / 2);
         g.drawString(d_yTitle, -(int)(a.y + (a.height + fm.stringWidth(d_yTitle)) / 2), fm.getAscent());
         g.setTransform(old);

         // series
         final Graphics2D gc = (Graphics2D)g.create();
         gc.clip(a);
         for (LWSeries s : d_series)
            drawSeries(gc, s, b, a);
         gc.dispose();

         // annotations
         for (Graph$Annotation an : d_annotations) {
            final int xx = (int)px(an.pos.getX(), b, a), yy = (int)py(an.pos.getY(), b, a);
            g.setColor(an.color != null ? an.color : Color.black);
            g.fillOval(xx - 3, yy - 3, 6, 6);
            g.setColor(Color.black);
            g.drawString(an.text, xx + 6, yy - 6);
         }

         // legend
         if (d_legend && !d_series.isEmpty()) {
            int w = 0;
            for (LWSeries s : d_series)
               w = Math.max(w, fm.stringWidth(String.valueOf(s.getName())));
            final int lx = (int)(a.x + a.width) - w - 40, h = fm.getHeight();
            int ly = (int)a.y + 6;
            g.setColor(new Color(255, 255, 255, 220));
            g.fillRect(lx - 4, ly - 2, w + 38, h * d_series.size() + 4);
            for (LWSeries s : d_series) {
               g.setColor(s.getColor());
               g.fillRect(lx, ly + h / 2 - 2, 20, 4);
               g.setColor(Color.black);
               g.drawString(String.valueOf(s.getName()), lx + 26, ly + fm.getAscent());
               ly += h;
            }
         }
      } finally {
         g.dispose();
      }
   }

   private void drawSeries(Graphics2D g, LWSeries s, Rectangle2D.Double b, Rectangle2D.Double a) {
      final int[] idx = s.getIndexes().toArray();
      g.setColor(s.getColor());
      final int ls = s.getLineStyle();
      if (ls >= 0 && ls < DASHES.length) {
         final Stroke st = DASHES[ls] == null ? new BasicStroke(s.getLineWidth())
                                              : new BasicStroke(s.getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, DASHES[ls], 0f);
         g.setStroke(st);
         int px0 = 0, py0 = 0;
         boolean have = false;
         for (int i : idx) {
            final double x = s.getX().applyAsDouble(i), y = s.getY().applyAsDouble(i);
            if (Double.isNaN(x) || Double.isNaN(y)) {
               have = false;
               continue;
            }
            final int px1 = (int)px(x, b, a), py1 = (int)py(y, b, a);
            if (have)
               g.drawLine(px0, py0, px1, py1);
            px0 = px1;
            py0 = py1;
            have = true;
         }
      }
      final int ms = s.getMarkStyle();
      if (ms >= 6 && ms <= 13) {
         g.setStroke(new BasicStroke(1));
         for (int i : idx) {
            final double x = s.getX().applyAsDouble(i), y = s.getY().applyAsDouble(i);
            if (Double.isNaN(x) || Double.isNaN(y))
               continue;
            final int xx = (int)px(x, b, a), yy = (int)py(y, b, a);
            switch ((ms - 6) % 4) {
            case 0:
               g.fillOval(xx - 3, yy - 3, 7, 7);
               break;
            case 1:
               g.fillRect(xx - 3, yy - 3, 7, 7);
               break;
            case 2:
               g.fillPolygon(new int[] { xx - 4, xx + 4, xx }, new int[] { yy + 3, yy + 3, yy - 4 }, 3);
               break;
            default:
               g.fillPolygon(new int[] { xx, xx + 4, xx, xx - 4 }, new int[] { yy - 4, yy, yy + 4, yy }, 4);
               break;
            }
         }
      }
   }
}
