/*
 * Pairs a triangle with the edge crossing that leads into it.
 */
package inferno.data2;

class EdgeCrossNode {
	public final Tri tri;
	public final EdgeCrossing crossing;
	public EdgeCrossNode(Tri tri, EdgeCrossing crossing) {
		this.tri = tri;
		this.crossing = crossing;
	}
}
