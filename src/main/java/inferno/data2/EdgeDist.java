package inferno.data2;

/**Edge container type used in finding nearest edges to a point*/
public final class EdgeDist implements Comparable<EdgeDist> {
	/**Nearest edge*/
	public final WingedEdge edge;
	/**Square of the distance to the nearest point on the edge*/
	public final double distSq;
	/**Intersection triangle, or null if outside*/
	public final Tri destTri;
	
	public EdgeDist(WingedEdge edge, double distSq, Tri destTri) {
		this.edge = edge;
		this.distSq = distSq;
		this.destTri = destTri;
	}

	@Override
	public int compareTo(EdgeDist o) {
		// Sorts nearest first; squared distances give the same order as distances without a square
		// root.
		return Double.compare(distSq, o.distSq);
	}
}
