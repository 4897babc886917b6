package inferno.vis.rend;

/**
 * Key for testFilter; gates AStar node debug drawing for the selected agent.
 */
public class RendOccAgent$PATH_GEN_INFO {
	// show the path generation info
}
