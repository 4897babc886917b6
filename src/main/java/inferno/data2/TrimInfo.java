/*
 * Serializable bundle tying a radius to its split edges and to split doors keyed by node.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.Map;

class TrimInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public final double radius;
	public final SplitEdge[] edges;
	public final Map<ANode, SplitDoor> doors;
	
	public TrimInfo(double radius, SplitEdge[] edges, Map<ANode, SplitDoor> doors) {
		this.radius = radius;
		this.edges = edges;
		this.doors = doors;
	}
}
