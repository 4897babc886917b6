/*
 * Marker class used as a view filter key that hides trimmed-edge overlays.
 */
package inferno.vis.rend;

public final class RendWingedEdge$TRIMMED_EDGE_FILTER {}
