package merlin.actions.floorextract;

import java.util.Collection;
import java.util.function.Predicate;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * Reusable box query. reset swaps in a new test box and clears the results, so hits from one box
 * never carry over to the next.
 */
class Locator<T extends IDisplayableGeomSrc> {
	/** AABoxTest for intersections (don't care if edge cases included for here since we're not
	 * disambiguating extracted components). */
	public AABoxTest test;
	
	public final CollResult<IDisplayableGeomSrc, T> result;
	
	public Locator(final Class<T> clz, final Predicate<T> filter) {
		// Uses the same 1e-6 tolerance as reset, so tests behave alike before and after the first
		// reset.
		test = new AABoxTest(new AABox(), 1e-6);
		result = new CollResult<>(clz, filter);
	}

	final void reset(final AABox box) {
		test =  new AABoxTest(box, 1e-6);
		result.coll.clear();
	}
	
	public Collection<T> getResult() {
		return result.coll;
	}
}
