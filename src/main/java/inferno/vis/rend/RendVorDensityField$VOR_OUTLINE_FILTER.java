package inferno.vis.rend;

/**
 * Marker class; filtering it hides the Voronoi area outlines.
 */
public class RendVorDensityField$VOR_OUTLINE_FILTER {}
