// Stand-in for the maker's native renderer (navigation tools): pure geometry is computed, nothing is drawn.
package thunderheadeng.scene3d.navtools;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.scene3d.picking.IsectInfo;

/** Where the mouse is: the point on the reference plane, and what it snapped to. */
public class SnapInfo {
	/** The mouse point on the reference plane (or constraint). */
	public final Point3d referenceSnap;
	/** The mouse point on the screen. */
	public final Point2d referenceSnapSc;
	/** The hits of the pick, nearest first. */
	public final Collection<IsectInfo> snaps;
	/** The hits moved onto the constraint (empty without constraint). */
	public final Collection<IsectInfo> constrained;

	public SnapInfo(Point3d referenceSnap, Point2d referenceSnapSc, Collection<IsectInfo> snaps,
			Collection<IsectInfo> constrained) {
		this.referenceSnap = referenceSnap;
		this.referenceSnapSc = referenceSnapSc;
		this.snaps = snaps == null ? Collections.emptyList() : Collections.unmodifiableCollection(snaps);
		this.constrained = constrained == null ? Collections.emptyList() : Collections.unmodifiableCollection(constrained);
	}

	/** Whether anything was hit. */
	public boolean isSnapped() {
		return !getFinalSnaps().isEmpty();
	}

	/** The constrained hits when there are any, else the hits. */
	public Collection<IsectInfo> getFinalSnaps() {
		return constrained.isEmpty() ? snaps : constrained;
	}

	/** The best hit, or null when nothing was hit. */
	public IsectInfo getFinalSnap() {
		Collection<IsectInfo> c = getFinalSnaps();
		return c.isEmpty() ? null : c.iterator().next();
	}

	/** The point of the best hit, or the reference point when nothing was hit. */
	public Point3d getFinalSnapLocation() {
		IsectInfo i = getFinalSnap();
		return i != null ? i.isectPoint : referenceSnap;
	}
}
