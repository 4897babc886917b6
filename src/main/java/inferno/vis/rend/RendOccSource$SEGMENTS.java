package inferno.vis.rend;

/**
 * Key for testFilter; adds source triangles and line segments to the box outline.
 */
public final class RendOccSource$SEGMENTS {
	// show the tris and segs in the source
}
