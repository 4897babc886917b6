package inferno.sim.path;

import inferno.data2.ANode;

/**
 * The way a path search came to a path change, so that filters can ask where the path has
 * already been.
 */
public interface IPathHistory
{
	/** True if the path so far passes through the given node */
	boolean isVisited(ANode node);
}
