package inferno.vis.rend;

/**
 * Marker class; filtering it skips the triangle density mode.
 */
public class RendVorDensityField$DENSITY_TRIANGLES {}
