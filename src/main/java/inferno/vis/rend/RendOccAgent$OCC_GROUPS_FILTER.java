package inferno.vis.rend;

/**
 * Key for testFilter; enables member link lines and regroup-state disk colors.
 */
public class RendOccAgent$OCC_GROUPS_FILTER {
	// Show OccAgents occupant groups
}
