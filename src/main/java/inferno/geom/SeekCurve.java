/*
 * Bundles what one seek step needs: the curve to follow, the wall slider and the filter on path
 * changes. All fields are final and set once by the constructor, and the class has no behavior of
 * its own.
 */
package inferno.geom;

import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

/**
 * The curve an agent seeks along in one step, with the wall slider that keeps it off walls and
 * the filter of path changes (door and edge crossings) it may make on the way.
 */
public class SeekCurve implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Seek curve, parameterized from the agent's position (t = 0) to its end (t = 1) */
	public final IParametric3D curve;
	/** Slides motion along nearby walls */
	public final WallSlider wallSlider;
	/** Path changes the agent may make while following the curve */
	public final Predicate<PathChange> transientPathFilter;
	/** True if the agent is actively seeking a target along the curve */
	public final boolean seeking;

	public SeekCurve(IParametric3D curve, WallSlider wallSlider, Predicate<PathChange> transientPathFilter,
			boolean seeking) {
		// References are stored as given, with no copy and no null check.
		this.curve = curve;
		this.wallSlider = wallSlider;
		this.transientPathFilter = transientPathFilter;
		this.seeking = seeking;
	}
}
