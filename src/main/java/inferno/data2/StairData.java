/*
 * Holds a stair's rise and tread, and the slope derived from them.
 */
package inferno.data2;

import java.io.Serializable;

/**
 * Step geometry of a node that is a stairway.
 */
public class StairData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Height of one step */
	public final double rise;
	/** Depth of one step */
	public final double tread;
	/** Rise over tread, e.g. 7/11 = 0.636 */
	public final double slope;

	public StairData(double rise, double tread) {
		this.rise = rise;
		this.tread = tread;
		// Computed once here; a rise of 0.18 and a tread of 0.28 give about 0.643.
		this.slope = rise / tread;
	}

	public double getSlope() {
		return slope;
	}
}
