package inferno.vis.rend;

/**
 * Marker class; filtering it skips the sample grid density mode.
 */
public class RendVorDensityField$DENSITY_SUBSAMPLE {}
