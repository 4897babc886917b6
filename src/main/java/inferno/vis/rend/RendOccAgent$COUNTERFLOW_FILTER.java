package inferno.vis.rend;

/**
 * Key for testFilter; applies only when priority and group coloring do not.
 */
public class RendOccAgent$COUNTERFLOW_FILTER {
	// Show OccAgent colored by their counterflow state
}
