package inferno.vis.rend;

/**
 * Display heat map.
 *
 */
public final class RendAttractor$INFLUENCE {}
