// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.IPropertySet;

/** Builders of geometry nodes. */
public final class GeomNodeUtil
{
	public static final IGeomNode EMPTY_NODE = newNode(EmptyGeom.INSTANCE);

	private GeomNodeUtil()
	{
	}

	public static IGeomNode newNode(IGeom geom)
	{
		return newNode(geom, Elements.newElements());
	}

	public static IGeomNode newNode(IGeom geom, IPropertySet elements)
	{
		return new GeomNode(TransformUtil.IDENTITY, geom, elements, Collections.<IGeomNode> emptyList());
	}

	/** A node without geometry of its own holding the given children. */
	public static IGeomNode newNode(Collection<? extends IGeomNode> children)
	{
		return new GeomNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.newElements(), children);
	}

	public static IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
	{
		return new GeomNode(xform, geom, elements, children);
	}

	/** One leaf with the geometry of the whole tree in node's parent frame. */
	static IGeomNode flatten(IGeomNode node, int primMask)
	{
		List<IGeom> parts = new ArrayList<>();
		collect(node, TransformUtil.IDENTITY_INFO, primMask, parts);
		IGeom g = parts.isEmpty() ? EmptyGeom.INSTANCE : parts.size() == 1 ? parts.get(0) : new GeomGroup(parts);
		if (node.isLeaf() && node.getLocalTransform().isIdentity() && g == node.getLocalGeom())
			return node;
		if (node.isLeaf())
			return newNode(g, node.getLocalElements());
		IPropertySet el = Elements.newElements();
		for (Elements.ElemProp<?> p : new Elements.ElemProp<?>[] { Elements.ORIENT, Elements.CREASE, Elements.NORMAL })
			setElem(el, p, node);
		return newNode(g, el);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void setElem(IPropertySet el, Elements.ElemProp<?> p, IGeomNode node)
	{
		el.setIfNotDefault((IPropertySet.Prop) p, collectElements(node, p));
	}

	private static void collect(IGeomNode node, TransformInfo parent, int primMask, List<IGeom> out)
	{
		TransformInfo xf = parent.concatenate(node.getLocalTransform());
		IGeom g = node.getLocalGeom();
		if (g.getNumPrims(primMask) > 0)
			out.add(xf.isIdentity() ? g : g.transform(xf, 0));
		for (IGeomNode c : node.getChildren())
			collect(c, xf, primMask, out);
	}

	static <T> IElemSource<T> collectElements(IGeomNode node, Elements.ElemProp<T> prop)
	{
		List<IElemSource<T>> srcs = new ArrayList<>();
		List<Integer> counts = new ArrayList<>();
		collect(node, prop, srcs, counts);
		if (srcs.size() == 1)
			return srcs.get(0);
		if (srcs.isEmpty())
			return prop.defVal;
		return new thunderheadeng.geometry.objs.elem.ElementRuns<>(srcs, counts);
	}

	private static <T> void collect(IGeomNode node, Elements.ElemProp<T> prop, List<IElemSource<T>> srcs, List<Integer> counts)
	{
		int n = node.getLocalGeom().getNumPrims(IGeom.ALL);
		if (n > 0)
		{
			IElemSource<T> s = node.getLocalElements().get(prop);
			srcs.add(s == null ? prop.defVal : s);
			counts.add(n);
		}
		for (IGeomNode c : node.getChildren())
			collect(c, prop, srcs, counts);
	}

	/** Name of the UV set made when a node has none. */
	static final String DEFAULT_UV_SET = "uv";

	/**
	 * Maps the UV sets of every node: setName null maps each set the node has (by its index),
	 * else only the named set (NO_UV when the node lacks it); onlyIfNone maps only nodes with no
	 * UV set, making the default set.
	 */
	static IGeomNode mapUV(IGeomNode node, IGeomNode.UVMapper mapper, String setName, boolean onlyIfNone, int[] counter)
	{
		int ix = counter[0]++;
		IPropertySet el = node.getLocalElements();
		IPropertySet newEl = Elements.newElements();
		for (Elements.ElemProp<?> p : new Elements.ElemProp<?>[] { Elements.ORIENT, Elements.CREASE, Elements.NORMAL })
			copy(el, newEl, p);
		Map<String, IElemSource<Point2d>> old = el.get(Elements.UV);
		Map<String, IElemSource<Point2d>> uv = new LinkedHashMap<>(old == null ? Collections.emptyMap() : old);
		if (onlyIfNone)
		{
			if (uv.isEmpty() && node.getLocalGeom().getNumPrims(IGeom.FACES) > 0)
				uv.put(DEFAULT_UV_SET, mapper.map(ix, 0, Elements.NO_UV));
		}
		else if (setName != null)
			uv.put(setName, mapper.map(ix, 0, uv.getOrDefault(setName, Elements.NO_UV)));
		else
		{
			int k = 0;
			for (Map.Entry<String, IElemSource<Point2d>> e : uv.entrySet())
				e.setValue(mapper.map(ix, k++, e.getValue()));
		}
		if (!uv.isEmpty())
			newEl.set(Elements.UV, uv);
		List<IGeomNode> kids = new ArrayList<>();
		for (IGeomNode c : node.getChildren())
			kids.add(mapUV(c, mapper, setName, onlyIfNone, counter));
		return node.newNode(node.getLocalTransform(), node.getLocalGeom(), newEl, kids);
	}

	/** Maps the element source of one kind in every node by mapper(node index, current source). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static IGeomNode mapElements(IGeomNode node, Elements.ElemProp<?> prop, java.util.function.BiFunction<Integer, IElemSource, IElemSource> mapper,
			int[] counter)
	{
		int ix = counter[0]++;
		IPropertySet el = node.getLocalElements();
		IPropertySet newEl = Elements.newElements();
		for (Elements.ElemProp<?> p : new Elements.ElemProp<?>[] { Elements.ORIENT, Elements.CREASE, Elements.NORMAL })
			if (p != prop)
				copy(el, newEl, p);
		if (el.isDefined(Elements.UV))
			newEl.set(Elements.UV, el.get(Elements.UV));
		newEl.setIfNotDefault((IPropertySet.Prop) prop, (Object) mapper.apply(ix, el.get(prop)));
		List<IGeomNode> kids = new ArrayList<>();
		for (IGeomNode c : node.getChildren())
			kids.add(mapElements(c, prop, mapper, counter));
		return node.newNode(node.getLocalTransform(), node.getLocalGeom(), newEl, kids);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void copy(IPropertySet from, IPropertySet to, Elements.ElemProp<?> p)
	{
		if (from.isDefined(p))
			to.set((IPropertySet.Prop) p, (Object) from.get(p));
	}
}
