/*
 * Empty class whose Class object only serves as a display-filter key; RendOccTarget skips all
 * drawing when the view rejects it.
 */
package inferno.vis.rend;

public final class RendOccTarget$FILTER {
}
