package inferno.vis.rend;

/**
 * Marker class; filtering it hides the density layer.
 */
public class RendVorDensityField$DENSITY_FILTER {}
