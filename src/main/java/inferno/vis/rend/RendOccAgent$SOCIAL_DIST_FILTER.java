package inferno.vis.rend;

/**
 * Key for testFilter; draws for every agent whose social distance is not NaN.
 */
public class RendOccAgent$SOCIAL_DIST_FILTER {
	//  render social distance disks for all occagents
}
