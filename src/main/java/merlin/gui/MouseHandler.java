/*
 * Shows a hover readout on a Graph. On each mouse move it finds the plotted point near the cursor
 * and adds an annotation with that point's coordinates, drawn in the series colour, after removing
 * the previous one. The constructor registers the handler on the graph. d_annotation holds the
 * single current annotation so it can be removed on the next move or when the mouse leaves the
 * graph.
 */
package merlin.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import thunderheadeng.gui.Graph;
import thunderheadeng.gui.Graph$Annotation;
import thunderheadeng.gui.Graph$PickPointVal;
import thunderheadeng.gui.ISeries;

class MouseHandler extends MouseAdapter {
  public MouseHandler(final Graph graph) {
    graph.addMouseListener(this);
    graph.addMouseMotionListener(this);
    d_graph = graph;
    d_annotation = null;
    // Shows at most two decimals and no grouping, using the default locale's symbols.
    d_format = new DecimalFormat("######0.##");
    final DecimalFormatSymbols symbols = ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols();
    // Chooses a pair separator that cannot clash with the decimal separator. Where the decimal
    // point is '.', a point reads "(1.5,2)"; where it is ',', it reads "(1,5;2)".
    d_separator = (symbols.getDecimalSeparator() != ',') ? ',' : ';';
  }

  @Override
  public void mouseExited(final MouseEvent ev) {
    // remove any annotation
    if ((d_annotation != null) &&
        d_graph.removeAnnotation(d_annotation))
      d_graph.repaint();
  }

  @Override
  public void mouseMoved(final MouseEvent ev) {
    // Records whether removing or adding changed the graph, so a repaint happens only when needed.
    boolean update = false;

    // remove any annotation
    if (d_annotation != null)
      update |= d_graph.removeAnnotation(d_annotation);

    final Graph$PickPointVal pointVal = new Graph$PickPointVal();
    // 50 is the pick tolerance passed to pickPoint. On a hit, pointVal supplies the series and the
    // sample index used below.
    if (d_graph.pickPoint(ev.getX(),
                          ev.getY(),
                          50,
                          pointVal)) {
      final ISeries series = pointVal.series;
      final double x = series.getX().applyAsDouble(pointVal.i);
      final double y = series.getY().applyAsDouble(pointVal.i);
      d_annotation = new Graph$Annotation("(" + d_format.format(x) +
                                          d_separator +
                                          d_format.format(y) + ")",
                                          new Point2D.Double(x, y),
                                          series.getColor());
      update |= d_graph.addAnnotation(d_annotation);
    }
    if (update)
      d_graph.repaint();
  }

  private Graph            d_graph;
  private Graph$Annotation d_annotation;
  private NumberFormat     d_format;
  private final char       d_separator;
}
