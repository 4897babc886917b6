package inferno.vis;

/**
 * Marker class used as a filter key. While it is filtered, nodes are drawn where they stand and
 * elevator cars without an animation are shown; otherwise animated nodes are drawn moved by
 * their animation transform.
 */
public class GLView$ANIMATION_FILTER {}
