// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The part of a curve between parameters t0 and t1, itself running from t = 0 to t = 1. */
public class TrimmedCurve3D implements IParametric3D, Serializable
{
	private static final long serialVersionUID = 1L;

	public final IParametric3D curve;
	public final double t0, t1;

	public TrimmedCurve3D(IParametric3D curve, double t0, double t1)
	{
		this.curve = curve;
		this.t0 = t0;
		this.t1 = t1;
	}

	private double map(double t)
	{
		return t0 + t * (t1 - t0);
	}

	@Override
	public Point3d get(double t)
	{
		return curve.get(map(t));
	}

	@Override
	public Vector3d getTangent(double t)
	{
		return Util3D.scale(curve.getTangent(map(t)), t1 - t0);
	}

	@Override
	public double length()
	{
		if (curve.isLinear())
			return get(0).distance(get(1));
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
		double t = curve.getClosestT(p);
		return t1 == t0 ? 0 : Util.clampT((t - t0) / (t1 - t0), 0, 1);
	}

	@Override
	public double[] getIsects(Plane3d plane, double eps)
	{
		return java.util.Arrays.stream(curve.getIsects(plane, eps)).map(t -> t1 == t0 ? 0 : (t - t0) / (t1 - t0))
				.filter(t -> t >= -eps && t <= 1 + eps).toArray();
	}

	@Override
	public IParametric2D projectToPlane(Plane3d plane, Matrix4d m)
	{
		return transform2D(m);
	}

	@Override
	public IParametric3D transform(Matrix4d m)
	{
		return new TrimmedCurve3D(curve.transform(m), t0, t1);
	}

	@Override
	public IParametric2D transform2D(Matrix4d m)
	{
		final IParametric3D c = transform(m);
		return new AParametric2D()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public javax.vecmath.Point2d get(double t)
			{
				Point3d p = c.get(t);
				return new javax.vecmath.Point2d(p.x, p.y);
			}
		};
	}

	@Override
	public boolean isLinear()
	{
		return curve.isLinear();
	}

	@Override
	public boolean isFinite()
	{
		return true;
	}

	@Override
	public IParametric3D reverse()
	{
		return new TrimmedCurve3D(curve, t1, t0);
	}
}
