package inferno.vis.rend;

/**
 * Key for testFilter; takes precedence over group and counterflow disk coloring.
 */
public class RendOccAgent$COLOR_PRIORITY_FILTER {
	// Show OccAgent colored by their priority
}
