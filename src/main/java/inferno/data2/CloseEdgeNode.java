package inferno.data2;

import java.util.Map;

/**
 * Pairs a winged edge and triangle with the pivot endpoints for each sub-edge start.
 */
class CloseEdgeNode {
	public final WingedEdge edge;
	public final Tri tri;
	
	/**Maps 2D starting location (sub-edge specific) to endpoint */
	public final Map<EPoint2d, PivotVert> pivotSides;

	public CloseEdgeNode(WingedEdge edge, Tri tri,
			Map<EPoint2d, PivotVert> pivotSides) {
		this.edge = edge;
		this.tri = tri;
		this.pivotSides = pivotSides;
	}
	

}
