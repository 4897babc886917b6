// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Sphere surface (one face). */
public class Sphere extends APrimGeom
{
	private static final long serialVersionUID = 1L;

	public final Point3d center;
	public final double radius;

	public Sphere(Point3d center, double radius)
	{
		this.center = new Point3d(center);
		this.radius = radius;
	}

	@Override
	protected int primKind()
	{
		return FACES;
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	public IDOF getRetainingDOF()
	{
		return IDOF.INVERTIBLE;
	}

	@Override
	public Sphere transform(TransformInfo xform, int flags)
	{
		if (xform.isIdentity())
			return this;
		javax.vecmath.Matrix3d m = new javax.vecmath.Matrix3d();
		xform.getMatrix().getRotationScale(m);
		double s = Math.cbrt(Math.abs(m.determinant()));
		return new Sphere(Util3D.xform(xform.getMatrix(), center), radius * s);
	}

	@Override
	public AABox getBoundingBox(AABox bb)
	{
		bb.add(new Point3d(center.x - radius, center.y - radius, center.z - radius));
		return bb.add(new Point3d(center.x + radius, center.y + radius, center.z + radius));
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object ctx, IElemSource<Boolean> primFilter, Point3d org,
			Vector3d dir, double rad, ITest<AABox> test)
	{
		if (!accepts(primFilter, 0) || (filter != null && !filter.acceptGeomType(ctx, GeomType.FACE)))
			return;
		Vector3d f = Util3D.vector(center, org);
		double a = dir.lengthSquared(), b = 2 * f.dot(dir), c = f.lengthSquared() - radius * radius;
		double disc = b * b - 4 * a * c;
		if (a == 0 || disc < 0)
			return;
		double t = (-b - Math.sqrt(disc)) / (2 * a);
		if (t < 0)
			t = (-b + Math.sqrt(disc)) / (2 * a);
		if (t < 0)
			return;
		Point3d x = Util3D.linePoint(org, dir, t);
		collector.addFace(ctx, x, 0, () -> null, () -> Util3D.vectorN(center, x), IPrimElements.NONE);
	}

	@Override
	protected void pickBoxPrim(Object ctx, IIsectFilter filter, ConvexHull hull, IBoxCollector hits) throws CancelObjectPicking
	{
		if (filter == null || filter.acceptGeomType(ctx, GeomType.FACE))
			hits.addFace(ctx, 0, () -> new thunderheadeng.util.Pair<>(new Point3d(center), new Vector3d(0, 0, 1)), IPrimElements.NONE);
	}
}
