// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.util.Pair;

/** Keeps the picked point on a plane. */
public class PlanarConstraint implements ISnapConstraint {
	public final Plane3d plane;
	private final Point3d d_origin;
	private final Vector3d d_normal;

	public PlanarConstraint(Plane3d plane) {
		this.plane = plane;
		d_normal = new Vector3d(plane.getNormal());
		if (d_normal.lengthSquared() > 0) d_normal.normalize();
		d_origin = plane.projectOntoPlane(new Point3d());
	}

	/** The projection of p onto the plane. */
	public Point3d project(Point3d p) {
		Vector3d v = new Vector3d();
		v.sub(p, d_origin);
		Point3d r = new Point3d(d_normal);
		r.scale(-v.dot(d_normal));
		r.add(p);
		return r;
	}

	/** Where the line pt + t dir meets the plane, or null when it is parallel to it. */
	public Point3d intersect(Point3d pt, Vector3d dir) {
		double den = d_normal.dot(dir);
		if (Math.abs(den) < 1e-12) return null;
		Vector3d v = new Vector3d();
		v.sub(d_origin, pt);
		double t = d_normal.dot(v) / den;
		Point3d r = new Point3d(dir);
		r.scale(t);
		r.add(pt);
		return r;
	}

	private IsectInfo hit(Point3d p) {
		final Vector3d n = new Vector3d(d_normal);
		return new IsectInfo(GeomType.CALCULATED, this, p, null, () -> new Vector3d(n), null, null, null);
	}

	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable poll, Point3d pt, Vector3d dir) {
		Point3d p = intersect(pt, dir);
		return p == null ? null : new Pair<>(p, Collections.singletonList(hit(p)));
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable poll, Point3d pt) {
		return Collections.singletonList(hit(project(pt)));
	}

	/** Each hit moved onto the plane: along dir when given (and not parallel), else straight. */
	@Override
	public Collection<IsectInfo> snapPoint(Runnable poll, Collection<IsectInfo> isects, Vector3d dir) {
		Collection<IsectInfo> res = new ArrayList<>();
		for (IsectInfo i : isects) {
			poll.run();
			Point3d p = dir != null ? intersect(i.isectPoint, dir) : null;
			if (p == null) p = project(i.isectPoint);
			res.add(new IsectInfo(i.searchType, i.obj, p, i.getPrimitive, i.getFaceNormal, i.elements, i.props, i.getFace));
		}
		return res;
	}

	@Override
	public ISnapConstraint transform(Matrix4d mat) {
		Point3d o = new Point3d(d_origin);
		Vector3d n = new Vector3d(d_normal);
		mat.transform(o);
		Matrix4d it = new Matrix4d(mat);
		it.invert();
		it.transpose();
		it.transform(n);
		return new PlanarConstraint(new Plane3d(n, o));
	}
}
