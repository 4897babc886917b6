// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Limits where a picked point may lie (on a plane, a line, a point...). poll is called now and
 * then and throws to stop the work.
 */
public interface ISnapConstraint {
	/** The point of the constraint nearest to the ray pt + t dir, with its hits; null when there is none. */
	Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable poll, Point3d pt, Vector3d dir);

	/** The hits of the constraint nearest to pt; empty when there are none. */
	Collection<IsectInfo> snapPoint(Runnable poll, Point3d pt);

	/** The hits kept (or made) from the picked hits isects, looking along dir (may be null). */
	Collection<IsectInfo> snapPoint(Runnable poll, Collection<IsectInfo> isects, Vector3d dir);

	/** The constraint moved by mat. */
	ISnapConstraint transform(Matrix4d mat);
}
