/*
 * Empty class used as a display-filter key; RendVertex draws nothing unless the view accepts it.
 */
package inferno.vis.rend;

public final class RendVertex$VISIBLE {
}
