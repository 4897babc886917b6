/*
 * Empty marker class that RendNode passes to the view's filters to switch off all-doors distance
 * coloring.
 */
package inferno.vis.rend;

public class RendNode$FILTER_ALL_DOOR_DISTS {
}
