// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** Keeps the picked point at one point. */
public class PointConstraint implements ISnapConstraint {
	public final Point3d point;

	public PointConstraint(Point3d point) {
		this.point = new Point3d(point);
	}

	private Collection<IsectInfo> hit() {
		return Collections.singletonList(new IsectInfo(GeomType.CALCULATED, this, new Point3d(point)));
	}

	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable poll, Point3d pt, Vector3d dir) {
		return new Pair<>(new Point3d(point), hit());
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable poll, Point3d pt) {
		return hit();
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable poll, Collection<IsectInfo> isects, Vector3d dir) {
		return hit();
	}

	@Override
	public ISnapConstraint transform(Matrix4d mat) {
		Point3d p = new Point3d(point);
		mat.transform(p);
		return new PointConstraint(p);
	}
}
