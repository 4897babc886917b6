/*
 * Marker class used as a filter key for attractor drawing.
 */
package inferno.vis.rend;

public final class RendAttractor$FILTER {}
