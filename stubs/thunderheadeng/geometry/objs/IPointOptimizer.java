// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A pool of points: equal points are replaced by one shared instance when geometry is optimized. */
@FunctionalInterface
public interface IPointOptimizer
{
	/** The pooled point equal to p (p itself, added to the pool, if there is none). */
	Point3d getExisting(Point3d p);

	/** Keeps every point as it is. */
	IPointOptimizer NONE = p -> p;
}
