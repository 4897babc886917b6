// Stand-in for the maker's native renderer (picking): pure geometry is computed, what needs the drawn picture finds nothing.
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** Keeps the picked point on the infinite line through point along dir. */
public class LineConstraint implements ISnapConstraint {
	public final Point3d point;
	public final Vector3d dir;

	public LineConstraint(Point3d point, Vector3d dir) {
		this.point = new Point3d(point);
		this.dir = new Vector3d(dir);
		if (this.dir.lengthSquared() > 0) this.dir.normalize();
	}

	/** The point of the line nearest to p. */
	public Point3d nearest(Point3d p) {
		Vector3d v = new Vector3d();
		v.sub(p, point);
		Point3d r = new Point3d(dir);
		r.scale(v.dot(dir));
		r.add(point);
		return r;
	}

	private Collection<IsectInfo> hit(Point3d p) {
		return Collections.singletonList(new IsectInfo(GeomType.CALCULATED, this, p));
	}

	/** The point of the line nearest to the ray pt + t rd (t >= 0), or null when they are parallel. */
	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable poll, Point3d pt, Vector3d rd) {
		Vector3d d2 = new Vector3d(rd);
		if (d2.lengthSquared() == 0) return null;
		d2.normalize();
		Vector3d w = new Vector3d();
		w.sub(point, pt);
		double b = dir.dot(d2);
		double den = 1 - b * b;
		if (Math.abs(den) < 1e-12) return null;
		double d = dir.dot(w), e = d2.dot(w);
		double s = (b * e - d) / den; // parameter along this line
		Point3d p = new Point3d(dir);
		p.scale(s);
		p.add(point);
		return new Pair<>(p, hit(p));
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable poll, Point3d pt) {
		return hit(nearest(pt));
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable poll, Collection<IsectInfo> isects, Vector3d viewDir) {
		Collection<IsectInfo> res = new ArrayList<>();
		for (IsectInfo i : isects) {
			poll.run();
			res.add(new IsectInfo(i.searchType, i.obj, nearest(i.isectPoint), i.getPrimitive, i.getFaceNormal,
					i.elements, i.props, i.getFace));
		}
		return res;
	}

	@Override
	public ISnapConstraint transform(Matrix4d mat) {
		Point3d p = new Point3d(point);
		Vector3d d = new Vector3d(dir);
		mat.transform(p);
		mat.transform(d);
		return new LineConstraint(p, d);
	}
}
