package inferno.vis.rend;

/**
 * Key for testFilter; when off, non-vehicle agents draw nothing in either pass.
 */
public class RendOccAgent$OCC_FILTER {
	// show occupants
}
