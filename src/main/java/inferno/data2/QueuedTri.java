package inferno.data2;

/**Key for a priority queue of triangles*/
class QueuedTri implements Comparable<QueuedTri> {
	public final Tri tri;
	public final double criteria;
	public QueuedTri(Tri tri, double criteria) {
		this.tri = tri;
		this.criteria = criteria;
	}
	@Override
	public int compareTo(QueuedTri o) {
		// Smallest criteria sorts first, so a PriorityQueue of these yields it first.
		return Double.compare(criteria, o.criteria);
	}
}
