package inferno.data2;

import java.io.Serializable;

/**
 * All fields are final, so a trace never changes after construction.
 */
public class ShapeTrace implements Serializable {
	private static final long serialVersionUID = 1L;
	/**Starting point*/
	public final TriPoint loc;
	/** End time*/
	public final double t;
	/**Inital boundary edge*/
	public final WingedEdge boundary;
	/**NULLABLE. Final exit edge*/
	public final WingedEdge exit;
	
	public ShapeTrace(TriPoint loc, double t, WingedEdge boundary, WingedEdge exit) {
		this.loc = loc;
		this.t= t;
		this.boundary = boundary;
		this.exit = exit;
	}
}
