/*
 * Step kinds that PathChange.getType derives from which of its tri and edge are set.
 */
package inferno.sim.path;

public enum PathChange$Type
{
	PATH_BEGIN,
	EDGE_ENTER,
	TRI_ENTER
}
