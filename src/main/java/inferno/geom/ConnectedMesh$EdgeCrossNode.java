/*
 * A getCrossedEdges stack entry: a triangle to search and the crossing that entered it, null for
 * the start.
 */
package inferno.geom;

class ConnectedMesh$EdgeCrossNode {

	public final ConnectedMesh$Tri tri;
	public final ConnectedMesh$EdgeCrossing crossing;
	
	public ConnectedMesh$EdgeCrossNode(ConnectedMesh$Tri tri, ConnectedMesh$EdgeCrossing crossing) {
		this.tri = tri;
		this.crossing = crossing;
	}
	
}
