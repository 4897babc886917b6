// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.elem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/** The kinds of per-primitive element values, and sets of them. */
public final class Elements
{
	/** Winding of a face: which side is the front. */
	public enum Orient
	{
		CW, CCW;

		public boolean isCCW()
		{
			return this == CCW;
		}
	}

	/** A kind of element values; its value in a set is an element source. */
	public static class ElemProp<T> extends IPropertySet.Prop<IElemSource<T>>
	{
		private static final long serialVersionUID = 1L;

		public final Class<T> type;

		public ElemProp(String key, Class<T> type, IElemSource<T> defVal)
		{
			super(key, defVal);
			this.type = type;
		}
	}

	public static final IElemSource<Orient> CCW = new ElementUniform<>(Orient.CCW);
	public static final IElemSource<Orient> CW = new ElementUniform<>(Orient.CW);
	public static final IElemSource<Boolean> ALL_CREASE = new ElementUniform<>(Boolean.TRUE);
	public static final IElemSource<Point2d> NO_UV = new ElementUniform<>((Point2d) null);
	public static final IElemSource<Vector3d> NO_NORMAL = new ElementUniform<>((Vector3d) null);

	public static final ElemProp<Orient> ORIENT = new ElemProp<>("Elements.ORIENT", Orient.class, CCW);
	public static final ElemProp<Boolean> CREASE = new ElemProp<>("Elements.CREASE", Boolean.class, ALL_CREASE);
	public static final ElemProp<Vector3d> NORMAL = new ElemProp<>("Elements.NORMAL", Vector3d.class, NO_NORMAL);
	/** Texture coordinates: named UV sets, each an element source of points. */
	public static final IPropertySet.Prop<Map<String, IElemSource<Point2d>>> UV = new IPropertySet.Prop<>("Elements.UV",
			Collections.<String, IElemSource<Point2d>> emptyMap());

	/** An empty set of elements (every kind at its default). */
	public static final IPropertySet NONE = newElements();

	private Elements()
	{
	}

	public static IPropertySet newElements()
	{
		return new PropertySet();
	}

	/** The element kinds held per primitive (UV sets aside). */
	static final ElemProp<?>[] KINDS = { ORIENT, CREASE, NORMAL };

	/** A copy of the set without the kinds that are at their defaults. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IPropertySet finalizeElements(IPropertySet elems)
	{
		IPropertySet res = newElements();
		for (ElemProp<?> p : KINDS)
			if (elems.isDefined(p))
				res.setIfNotDefault((IPropertySet.Prop) p, (Object) elems.get(p));
		Map<String, IElemSource<Point2d>> uv = elems.get(UV);
		if (uv != null && !uv.isEmpty())
			res.set(UV, new LinkedHashMap<>(uv));
		return res;
	}

	/** The elements of count primitives starting at offset, renumbered from 0. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IPropertySet subset(IPropertySet elems, int offset, int count)
	{
		IPropertySet res = newElements();
		for (ElemProp<?> p : KINDS)
			if (elems.isDefined(p))
				res.set((IPropertySet.Prop) p, shift(elems.get(p), offset));
		Map<String, IElemSource<Point2d>> uv = elems.get(UV);
		if (uv != null && !uv.isEmpty())
		{
			Map<String, IElemSource<Point2d>> m = new LinkedHashMap<>();
			for (Map.Entry<String, IElemSource<Point2d>> e : uv.entrySet())
				m.put(e.getKey(), shift(e.getValue(), offset));
			res.set(UV, m);
		}
		return res;
	}

	private static <T> IElemSource<T> shift(IElemSource<T> src, int offset)
	{
		if (offset == 0 || src instanceof ElementUniform)
			return src;
		return new IElemSource<T>()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public T getPrimElement(int i)
			{
				return src.getPrimElement(i + offset);
			}

			@Override
			public IElemSource<T> getPrimSource(int i)
			{
				return src.getPrimSource(i + offset);
			}
		};
	}

	/**
	 * Crease flags of the edges of the faces of a mesh: an edge is a crease when no other face
	 * shares it or the faces meeting there bend by more than 30 degrees.
	 */
	public static IElemSource<Boolean> generateCreasesFromFacets(thunderheadeng.geometry.objs.IGeom geom, IElemSource<Orient> orient)
	{
		java.util.List<thunderheadeng.geometry.objs.IPolygon> polys = new java.util.ArrayList<>();
		for (thunderheadeng.geometry.objs.IFace f : thunderheadeng.geometry.objs.GeomUtil.explode(geom, thunderheadeng.geometry.objs.IFace.class))
			if (f instanceof thunderheadeng.geometry.objs.IPolygon)
				polys.add((thunderheadeng.geometry.objs.IPolygon) f);
		Map<String, java.util.List<Integer>> byEdge = new java.util.HashMap<>();
		javax.vecmath.Vector3d[] normals = new javax.vecmath.Vector3d[polys.size()];
		for (int i = 0; i < polys.size(); i++)
		{
			thunderheadeng.geometry.objs.IPolygon p = polys.get(i);
			normals[i] = p.getPlane(true).getNormal();
			if (orient != null && orient.getPrimElement(i) == Orient.CW)
				normals[i].negate();
			Point3d[] v = thunderheadeng.geometry.objs.PolyUtil.getLoop(p, 0, false);
			for (int k = 0; k < v.length; k++)
				byEdge.computeIfAbsent(edgeKey(v[k], v[(k + 1) % v.length]), x -> new java.util.ArrayList<>()).add(i);
		}
		final Boolean[][] flags = new Boolean[polys.size()][];
		for (int i = 0; i < polys.size(); i++)
		{
			Point3d[] v = thunderheadeng.geometry.objs.PolyUtil.getLoop(polys.get(i), 0, false);
			flags[i] = new Boolean[v.length];
			for (int k = 0; k < v.length; k++)
			{
				boolean crease = true;
				for (int o : byEdge.get(edgeKey(v[k], v[(k + 1) % v.length])))
					if (o != i && normals[i].angle(normals[o]) <= Math.toRadians(30))
						crease = false;
				flags[i][k] = crease;
			}
		}
		return new IElemSource<Boolean>()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Boolean getPrimElement(int i)
			{
				for (Boolean b : flags[i])
					if (b)
						return true;
				return false;
			}

			@Override
			public IElemSource<Boolean> getPrimSource(int i)
			{
				return new ElementPoly<>(flags[i]);
			}
		};
	}

	private static String edgeKey(Point3d a, Point3d b)
	{
		String s = a.toString(), t = b.toString();
		return s.compareTo(t) < 0 ? s + t : t + s;
	}

	/** A copy of an element set written by older versions, with each kind keyed as now. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static IPropertySet fixLegacy(IPropertySet old)
	{
		IPropertySet res = newElements();
		for (IPropertySet.Prop<?> p : new IPropertySet.Prop<?>[] { ORIENT, CREASE, NORMAL, UV })
			if (old != null && old.isDefined(p))
				res.set((IPropertySet.Prop) p, old.get(p));
		return res;
	}
}
