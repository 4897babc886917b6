package inferno.data2;

/**A single endpoint of an edge. Sets a vertex, and specifies whether it is the 
 * left (true) or right (false) endpoint.
 */
class PivotVert {
	public final Vertex vert;
	public final boolean dir;
	
	public PivotVert(Vertex vert, boolean dir) {
		this.vert = vert;
		this.dir = dir;
	}
}
