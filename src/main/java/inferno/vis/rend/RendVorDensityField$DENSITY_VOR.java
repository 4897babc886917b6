package inferno.vis.rend;

/**
 * Marker class; filtering it skips the Voronoi cell density mode.
 */
public class RendVorDensityField$DENSITY_VOR {}
