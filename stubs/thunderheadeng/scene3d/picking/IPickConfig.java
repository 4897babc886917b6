// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** One group of pickable objects, with the region that clips them. */
public interface IPickConfig {
	/** Hits outside this region are dropped. */
	ConvexHull getClippingRegion();

	/** Marks into result the pickables whose bounds pass test (test2d: test the bounds in plan only). */
	void find(ITest<AABox> test, IResult<IPickable> result, boolean test2d);
}
