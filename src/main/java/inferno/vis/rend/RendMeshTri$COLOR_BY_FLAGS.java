package inferno.vis.rend;

/**
 * Filter for coloring tris by flags instead of level of service by density.
 *
 */
public class RendMeshTri$COLOR_BY_FLAGS {}
