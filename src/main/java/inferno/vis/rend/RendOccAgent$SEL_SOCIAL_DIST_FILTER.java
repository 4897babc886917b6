package inferno.vis.rend;

/**
 * Key for testFilter; needs the agent selected and a non-NaN social distance.
 */
public class RendOccAgent$SEL_SOCIAL_DIST_FILTER {
	// render social distance disks when the occagent is selected
}
