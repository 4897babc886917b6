package inferno.data2;

import java.io.Serializable;

/**An endpoint of a DoorSegment. Specified by an Edge ID and a scaling factor t. 
 *t=0 means (Mesh.edges.get(edgeIx)).startPt()
 *t=1 means (Mesh.edges.get(edgeIx)).stopPt()*/
public class DoorSegmentEndpoint implements Serializable {
	private static final long serialVersionUID = 1L;
	/**Index in a Wing array*/
	public final int edgeIx;
	/**
	 * Not range-checked here, so values outside 0..1 are stored unchanged.
	 */
	public final double t;
	
	public DoorSegmentEndpoint(int edgeIx, double t) {
		this.edgeIx = edgeIx;
		this.t = t;
	}
	
}
