/*
 * Empty class used as a display-filter key; when the view accepts it, RendOccTarget colors each
 * disk by priority.
 */
package inferno.vis.rend;

public final class RendOccTarget$PRIORITY {
}
