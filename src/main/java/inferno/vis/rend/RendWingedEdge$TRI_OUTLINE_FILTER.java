/*
 * Marker class used as a view filter key that hides interior triangle outlines.
 */
package inferno.vis.rend;

public final class RendWingedEdge$TRI_OUTLINE_FILTER {}
