// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/** Solid axis aligned box, as its six faces. */
public class AABoxGeom extends GeomGroup
{
	private static final long serialVersionUID = 1L;

	public final Point3d min;
	public final Point3d max;

	public AABoxGeom(AABox box)
	{
		this(box.getMin(), box.getMax());
	}

	public AABoxGeom(Point3d min, Point3d max)
	{
		super(faces(new AABox(min, max)));
		this.min = new Point3d(min);
		this.max = new Point3d(max);
	}

	/**
	 * Box with its faces in the order given by faceSwizzle (indices into the standard order
	 * -z, +z, -y, +y, -x, +x) and turned inside out when cw.
	 */
	public AABoxGeom(Point3d min, Point3d max, int[] faceSwizzle, boolean cw)
	{
		super(faces(new AABox(min, max), faceSwizzle, cw));
		this.min = new Point3d(min);
		this.max = new Point3d(max);
	}

	private static List<IGeom> faces(AABox b, int[] swizzle, boolean cw)
	{
		List<IGeom> std = faces(b);
		List<IGeom> out = new ArrayList<>();
		if (swizzle == null || swizzle.length != std.size())
			out.addAll(std);
		else
			for (int i : swizzle)
				out.add(std.get(i));
		if (cw)
			for (int i = 0; i < out.size(); i++)
				out.set(i, ((Quad) out.get(i)).flipOrient());
		return out;
	}

	private static List<IGeom> faces(AABox b)
	{
		List<IGeom> l = new ArrayList<>();
		for (Point3d[] f : b.getFaces())
			l.add(new Quad(f[0], f[1], f[2], f[3]));
		return l;
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo xform)
	{
		Matrix4d m = xform.getMatrix();
		// axis aligned after the transform when the 3x3 part only scales
		return m.m01 == 0 && m.m02 == 0 && m.m10 == 0 && m.m12 == 0 && m.m20 == 0 && m.m21 == 0;
	}

	@Override
	public IGeom transform(TransformInfo xform, int flags)
	{
		if (xform.isIdentity())
			return this;
		if (isAxisAlignedBlock(xform))
			return new AABoxGeom(new AABox(Util3D.xform(xform.getMatrix(), min), Util3D.xform(xform.getMatrix(), max)));
		return super.transform(xform, flags);
	}
}
