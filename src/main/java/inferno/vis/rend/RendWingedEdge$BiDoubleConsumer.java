package inferno.vis.rend;

/**
 * functional interface taking two doubles.
 */
interface RendWingedEdge$BiDoubleConsumer
{
  /**
   * Takes primitive doubles, avoiding the boxing BiConsumer<Double, Double> would need.
   */
  void accept(double s, double t);
}
