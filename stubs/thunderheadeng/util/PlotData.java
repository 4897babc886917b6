// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.util;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** A table of (x, y) points with their units, packed as x0, y0, x1, y1, ... */
public class PlotData implements Serializable {
	static final long serialVersionUID = 1L;

	public final Unit ux;
	public final Unit uy;
	/** Whether values beyond the table follow its end segments (otherwise they hold the end values). */
	public final boolean extrapolate;
	public final double[] xyValues;

	public PlotData(Unit ux, Unit uy, boolean extrapolate, double[] xyValues) {
		this.ux = ux;
		this.uy = uy;
		this.extrapolate = extrapolate;
		this.xyValues = xyValues.clone();
	}
}
