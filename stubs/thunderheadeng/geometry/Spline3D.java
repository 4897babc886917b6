// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Bezier curve in 3D from p1 (t = 0) to p2 (t = 1) with control points c1 and c2. */
public abstract class Spline3D implements IParametric3D, Serializable
{
	private static final long serialVersionUID = 1L;

	protected final Point3d p1, c1, c2, p2;

	protected Spline3D(Point3d p1, Point3d c1, Point3d c2, Point3d p2)
	{
		this.p1 = new Point3d(p1);
		this.c1 = new Point3d(c1);
		this.c2 = new Point3d(c2);
		this.p2 = new Point3d(p2);
	}

	public Point3d getP1()
	{
		return new Point3d(p1);
	}

	public Point3d getC1()
	{
		return new Point3d(c1);
	}

	public Point3d getC2()
	{
		return new Point3d(c2);
	}

	public Point3d getP2()
	{
		return new Point3d(p2);
	}

	/** Quadratic Bezier curve p1, c, p2. */
	public static class Quadratic extends Spline3D
	{
		private static final long serialVersionUID = 1L;

		public Quadratic(Point3d p1, Point3d c, Point3d p2)
		{
			super(p1, c, c, p2);
		}

		@Override
		public Point3d get(double t)
		{
			double u = 1 - t;
			return new Point3d(u * u * p1.x + 2 * u * t * c1.x + t * t * p2.x, u * u * p1.y + 2 * u * t * c1.y + t * t * p2.y,
					u * u * p1.z + 2 * u * t * c1.z + t * t * p2.z);
		}

		@Override
		public Vector3d getTangent(double t)
		{
			double u = 1 - t;
			Vector3d a = Util3D.scale(Util3D.vector(p1, c1), 2 * u), b = Util3D.scale(Util3D.vector(c1, p2), 2 * t);
			return Util3D.add(a, b);
		}

		@Override
		public Quadratic transform(Matrix4d m)
		{
			return new Quadratic(Util3D.xform(m, p1), Util3D.xform(m, c1), Util3D.xform(m, p2));
		}

		@Override
		public Quadratic reverse()
		{
			return new Quadratic(p2, c1, p1);
		}
	}

	/** Cubic Bezier curve p1, c1, c2, p2. */
	public static class Cubic extends Spline3D
	{
		private static final long serialVersionUID = 1L;

		public Cubic(Point3d p1, Point3d c1, Point3d c2, Point3d p2)
		{
			super(p1, c1, c2, p2);
		}

		@Override
		public Point3d get(double t)
		{
			double u = 1 - t, a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
			return new Point3d(a * p1.x + b * c1.x + c * c2.x + d * p2.x, a * p1.y + b * c1.y + c * c2.y + d * p2.y,
					a * p1.z + b * c1.z + c * c2.z + d * p2.z);
		}

		@Override
		public Vector3d getTangent(double t)
		{
			double u = 1 - t;
			Vector3d a = Util3D.scale(Util3D.vector(p1, c1), 3 * u * u);
			Vector3d b = Util3D.scale(Util3D.vector(c1, c2), 6 * u * t);
			Vector3d c = Util3D.scale(Util3D.vector(c2, p2), 3 * t * t);
			return Util3D.add(Util3D.add(a, b), c);
		}

		@Override
		public Cubic transform(Matrix4d m)
		{
			return new Cubic(Util3D.xform(m, p1), Util3D.xform(m, c1), Util3D.xform(m, c2), Util3D.xform(m, p2));
		}

		@Override
		public Cubic reverse()
		{
			return new Cubic(p2, c2, c1, p1);
		}
	}

	@Override
	public double length()
	{
		double len = 0;
		Point3d last = get(0);
		for (int i = 1; i <= 32; i++)
		{
			Point3d p = get(i / 32.0);
			len += p.distance(last);
			last = p;
		}
		return len;
	}

	@Override
	public double getClosestT(Point3d p)
	{
		double bestT = 0, best = Double.POSITIVE_INFINITY;
		for (int i = 0; i <= 64; i++)
		{
			double d = get(i / 64.0).distanceSquared(p);
			if (d < best)
			{
				best = d;
				bestT = i / 64.0;
			}
		}
		return bestT;
	}

	@Override
	public double[] getIsects(Plane3d plane, double eps)
	{
		java.util.List<Double> ts = new java.util.ArrayList<>();
		int n = 64;
		double last = plane.dot(get(0));
		for (int i = 1; i <= n; i++)
		{
			double cur = plane.dot(get((double) i / n));
			if (Math.abs(last) <= eps && i == 1)
				ts.add(0.0);
			if ((last > eps && cur <= eps) || (last < -eps && cur >= -eps))
				ts.add((i - 1 + last / (last - cur)) / n);
			last = cur;
		}
		return ts.stream().mapToDouble(Double::doubleValue).toArray();
	}

	@Override
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d m)
	{
		return transform2D(m);
	}

	@Override
	public IParametric2D transform2D(Matrix4d m)
	{
		Point3d a = Util3D.xform(m, p1), b = Util3D.xform(m, c1), c = Util3D.xform(m, c2), d = Util3D.xform(m, p2);
		if (this instanceof Quadratic)
			return new Spline2D.Quadratic(new Point2d(a.x, a.y), new Point2d(b.x, b.y), new Point2d(d.x, d.y));
		return new Spline2D.Cubic(new Point2d(a.x, a.y), new Point2d(b.x, b.y), new Point2d(c.x, c.y), new Point2d(d.x, d.y));
	}

	@Override
	public boolean isLinear()
	{
		return false;
	}

	@Override
	public boolean isFinite()
	{
		return true;
	}
}
