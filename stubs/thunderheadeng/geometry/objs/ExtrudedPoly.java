// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Prism: a polygon swept along the extrusion vector, as its faces. */
public class ExtrudedPoly extends GeomGroup
{
	private static final long serialVersionUID = 1L;

	public final IPolygon poly;
	public final Vector3d extrusion;

	public ExtrudedPoly(IPolygon poly, Vector3d extrusion)
	{
		super(faces(poly, extrusion));
		this.poly = poly;
		this.extrusion = new Vector3d(extrusion);
	}

	private static List<IGeom> faces(IPolygon poly, Vector3d ext)
	{
		List<IGeom> l = new ArrayList<>();
		boolean along = poly.getPlane(false).getNormal().dot(ext) > 0;
		Point3d[][] loops = PolyUtil.getLoops(poly, false);
		Point3d[][] top = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; i++)
		{
			top[i] = new Point3d[loops[i].length];
			for (int k = 0; k < loops[i].length; k++)
				top[i][k] = Util3D.add(loops[i][k], ext);
		}
		IPolygon bottom = PolyUtil.newPoly(loops), upper = PolyUtil.newPoly(top);
		l.add(along ? bottom.flipOrient() : bottom);
		l.add(along ? upper : upper.flipOrient());
		for (Point3d[] loop : loops)
			for (int k = 0; k < loop.length; k++)
			{
				Point3d a = loop[k], b = loop[(k + 1) % loop.length];
				Quad q = new Quad(a, b, Util3D.add(b, ext), Util3D.add(a, ext));
				l.add(along ? q : q.flipOrient());
			}
		return l;
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags)
	{
		if (xform.isIdentity())
			return this;
		return new ExtrudedPoly((IPolygon) poly.transform(xform, flags), Util3D.xform(xform.getMatrix(), extrusion));
	}
}
