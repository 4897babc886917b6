// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MatrixXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TranslateXform;
import thunderheadeng.util.Pair;

/** Helpers over geometry objects. */
public final class GeomUtil
{
	private GeomUtil()
	{
	}

	/** The parts of geom, taken apart down to objects of the given type. */
	@SuppressWarnings("unchecked")
	public static <T> List<T> explode(IGeom geom, Class<T> type)
	{
		List<T> out = new ArrayList<>();
		explode(geom, new Class<?>[] { type }, (List<IGeom>) (List<?>) out);
		return out;
	}

	/** The parts of geom, taken apart down to objects of any of the types. */
	public static List<IGeom> explode(IGeom geom, Class<?>[] types)
	{
		List<IGeom> out = new ArrayList<>();
		explode(geom, types, out);
		return out;
	}

	private static void explode(IGeom geom, Class<?>[] types, List<IGeom> out)
	{
		for (Class<?> t : types)
			if (t.isInstance(geom))
			{
				out.add(geom);
				return;
			}
		if (geom.canExplode())
			for (IGeom g : geom.explode(new ArrayList<>()))
				if (g != geom)
					explode(g, types, out);
	}

	/** One geometry of all of geoms (the geometry itself when there is one). */
	public static IGeom group(Collection<? extends IGeomObject> geoms)
	{
		List<IGeom> gs = new ArrayList<>();
		for (IGeomObject g : geoms)
			gs.add((IGeom) g);
		if (gs.size() == 1)
			return gs.get(0);
		if (gs.isEmpty())
			return EmptyGeom.INSTANCE;
		return new GeomGroup(gs);
	}

	public static IGeom group(IGeom[] geoms)
	{
		return group(Arrays.asList(geoms));
	}

	public static boolean isEmpty(IGeom geom)
	{
		return geom == null || geom.getNumPrims(IGeom.ALL) == 0;
	}

	/** Line segments of the curves of geom, within err of them. */
	public static List<LineSeg> convertToLineSegs(double err, IGeom geom)
	{
		List<LineSeg> out = new ArrayList<>();
		for (ICurve c : explode(geom, ICurve.class))
			out.addAll(getLineSegs(err, c));
		for (IFace f : explode(geom, IFace.class))
		{
			List<ICurve> b = new ArrayList<>();
			f.getBoundary(b);
			for (ICurve c : b)
				out.addAll(getLineSegs(err, c));
		}
		return out;
	}

	/** Line segments of the curves in the collection. */
	public static List<LineSeg> getLineSegs(double err, Collection<?> curves)
	{
		List<LineSeg> out = new ArrayList<>();
		for (Object c : curves)
			if (c instanceof ICurve)
				out.addAll(getLineSegs(err, (ICurve) c));
		return out;
	}

	public static List<LineSeg> getLineSegs(double err, ICurve curve)
	{
		List<LineSeg> out = new ArrayList<>();
		if (curve instanceof LineSeg)
		{
			out.add((LineSeg) curve);
			return out;
		}
		Mesh m = curve.getSegments(err);
		for (int i = 0; i + 1 < m.indices.length; i += 2)
			out.add(new LineSeg(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]]));
		return out;
	}

	/** Triangles of the faces of geom, within err of them. */
	public static List<Triangle> convertToTriangles(double err, IGeom geom)
	{
		List<Triangle> out = new ArrayList<>();
		for (IFace f : explode(geom, IFace.class))
			out.addAll(triangles(err, f));
		return out;
	}

	/** The face as triangles (in a list of the caller's element type, Triangle or a supertype). */
	@SuppressWarnings("unchecked")
	public static <T extends IPolygon> List<T> getTriangles(double err, IFace face)
	{
		return (List<T>) triangles(err, face);
	}

	private static List<Triangle> triangles(double err, IFace face)
	{
		List<Triangle> out = new ArrayList<>();
		if (face instanceof Triangle)
		{
			out.add((Triangle) face);
			return out;
		}
		Mesh m = face.triangulate(err);
		for (int i = 0; i + 2 < m.indices.length; i += 3)
			out.add(new Triangle(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]]));
		return out;
	}

	/** The faces as triangles, each keeping the orientation of its face. */
	public static Collection<Pair<Triangle, Elements.Orient>> convertToTrianglesWithOrients(double err,
			Collection<? extends Pair<? extends IPolygon, Elements.Orient>> faces)
	{
		List<Pair<Triangle, Elements.Orient>> out = new ArrayList<>();
		for (Pair<? extends IPolygon, Elements.Orient> p : faces)
			for (Triangle t : triangles(err, p.v1))
				out.add(new Pair<>(t, p.v2));
		return out;
	}

	/**
	 * The polygon faces (of the whole tree, in its frame) accepted by the filter, with their
	 * orientation element; onlyCCW drops the faces whose front is the other side.
	 */
	public static Collection<Pair<IPolygon, Elements.Orient>> findFaces(Predicate<? super IFace> filter, IGeomNode node, boolean onlyCCW)
	{
		List<Pair<IPolygon, Elements.Orient>> out = new ArrayList<>();
		IGeomNode flat = node.flatten(IGeom.FACES);
		thunderheadeng.geometry.objs.elem.IElemSource<Elements.Orient> orients = flat.getLocalElements().get(Elements.ORIENT);
		int ix = 0;
		for (IFace f : explode(flat.getLocalGeom(), IFace.class))
		{
			Elements.Orient o = orients == null ? Elements.Orient.CCW : orients.getPrimElement(ix);
			ix++;
			if (!filter.test(f) || (onlyCCW && o == Elements.Orient.CW))
				continue;
			IPolygon poly = f instanceof IPolygon ? (IPolygon) f : f instanceof IPlanarFace ? ((IPlanarFace) f).toPoly(0) : null;
			if (poly != null)
				out.add(new Pair<>(poly, o == null ? Elements.Orient.CCW : o));
			else
				for (Triangle t : triangles(0, f))
					out.add(new Pair<>(t, o == null ? Elements.Orient.CCW : o));
		}
		return out;
	}

	/** Adds the face (as a polygon) to the model in group. */
	public static boolean addFaceToModel(IFace face, Model model, int group, double edgeErr, double faceErr)
	{
		boolean any = false;
		if (face instanceof IPolygon)
		{
			IPolygon p = (IPolygon) face;
			return model.addPolygonFace(p.getPlane(true), thunderheadeng.geometry.objs.PolyUtil.getLoops(p, false), new int[] { group },
					null, null);
		}
		for (Triangle t : triangles(faceErr, face))
			any |= model.addPolygonFace(group, t.getPlane(true), t.p1, t.p2, t.p3);
		return any;
	}

	/** Adds a face bounded by the curves to the model in group. */
	public static boolean addFaceToModel(Model model, int group, Plane3d plane, Collection<? extends IParametric3D> edges)
	{
		return model.addFace(group, plane, edges);
	}

	/** Adds the curve (as straight edges within err) to the model in group. */
	public static void addCurveToModel(ICurve curve, Model model, int group, double err)
	{
		List<IParametric3D> segs = new ArrayList<>();
		for (LineSeg s : getLineSegs(err, curve))
			segs.add(new LineSeg3D(s.p1, s.p2));
		model.addEdges(group, segs);
	}

	/** The rotation part of m, or null when m does not rotate. */
	public static AxisAngle4d getRotation(Matrix4d m)
	{
		Matrix3d r = new Matrix3d();
		m.getRotationScale(r);
		// remove scale
		for (int c = 0; c < 3; c++)
		{
			Vector3d col = new Vector3d();
			r.getColumn(c, col);
			double len = col.length();
			if (len > 0)
			{
				col.scale(1 / len);
				r.setColumn(c, col);
			}
		}
		if (r.determinant() < 0)
		{
			Vector3d col = new Vector3d();
			r.getColumn(2, col);
			col.negate();
			r.setColumn(2, col);
		}
		AxisAngle4d aa = new AxisAngle4d();
		aa.set(r);
		if (Math.abs(aa.angle) < 1e-12 || Double.isNaN(aa.angle))
			return null;
		return aa;
	}

	/** @return true if r rotates about the z axis (or not at all). */
	public static boolean isZRotation(RotateXform r, double eps)
	{
		if (r.isIdentity())
			return true;
		Vector3d a = new Vector3d(r.axis);
		a.normalize();
		return Math.abs(a.x) <= eps && Math.abs(a.y) <= eps;
	}

	/**
	 * @return true if every part of xform is accepted by one of the tests (a test that does not
	 *         apply to a part's kind does not accept it).
	 */
	@SafeVarargs
	public static boolean testTransforms(ITransform xform, Predicate<? extends ITransform>... tests)
	{
		for (ITransform t : xform.getParts())
		{
			if (t.isIdentity())
				continue;
			if (!anyAccepts(t, tests))
				return false;
		}
		return true;
	}

	/** As testTransforms, on the translation, rotation and scale that make up m. */
	@SafeVarargs
	public static boolean testTransforms(Matrix4d m, Predicate<? extends ITransform>... tests)
	{
		Vector3d tr = new Vector3d();
		m.get(tr);
		Matrix3d rs = new Matrix3d();
		m.getRotationScale(rs);
		double sx = colLen(rs, 0), sy = colLen(rs, 1), sz = colLen(rs, 2);
		List<ITransform> parts = new ArrayList<>();
		parts.add(new TranslateXform(tr.x, tr.y, tr.z));
		AxisAngle4d aa = getRotation(m);
		if (aa != null)
			parts.add(new RotateXform(aa.x, aa.y, aa.z, aa.angle));
		parts.add(new ScaleXform(sx, sy, rs.determinant() < 0 ? -sz : sz));
		// check that the parts give m; otherwise the matrix as a whole must be accepted
		Matrix4d check = new Matrix4d();
		check.setIdentity();
		for (ITransform t : parts)
			check.mul(t.toMatrix(false));
		if (!check.epsilonEquals(m, 1e-9))
			return anyAccepts(new MatrixXform(m), tests);
		for (ITransform t : parts)
			if (!t.isIdentity() && !anyAccepts(t, tests))
				return false;
		return true;
	}

	private static double colLen(Matrix3d m, int c)
	{
		Vector3d v = new Vector3d();
		m.getColumn(c, v);
		return v.length();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static boolean anyAccepts(ITransform t, Predicate<? extends ITransform>[] tests)
	{
		for (Predicate p : tests)
		{
			try
			{
				if (p.test(t))
					return true;
			}
			catch (ClassCastException e)
			{
				// the test is for another kind of transform
			}
		}
		return false;
	}
}
