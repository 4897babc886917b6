package inferno.vis.rend;

/**
 * Key for testFilter; path points past the planned ones are drawn magenta.
 */
public class RendOccAgent$FULL_PATH_FILTER {
	// Show OccAgents full path (how far the plan is into the future)
	// instead of just the next segments
}
