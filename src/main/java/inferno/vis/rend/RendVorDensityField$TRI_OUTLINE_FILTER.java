package inferno.vis.rend;

/**
 * Marker class; filtering it hides the triangle outlines.
 */
public class RendVorDensityField$TRI_OUTLINE_FILTER {}
