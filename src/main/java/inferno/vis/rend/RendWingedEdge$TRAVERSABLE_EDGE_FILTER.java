/*
 * Marker class used as a view filter key that hides traversable-edge overlays.
 */
package inferno.vis.rend;

public final class RendWingedEdge$TRAVERSABLE_EDGE_FILTER {}
