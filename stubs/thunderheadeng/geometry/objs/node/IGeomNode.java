// Replacement for the maker's thunderheadeng library, written from this project's calls.
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * Immutable tree of geometry: each node has a local transform (applied to its own geometry and
 * its children), local geometry with per-primitive elements, and children. Changes give new nodes.
 */
public interface IGeomNode extends Serializable
{
	/** Three-argument form of an element mapping: (primitive, part, current value) to new value. */
	@FunctionalInterface
	interface UVMapper
	{
		IElemSource<Point2d> map(int node, int prim, IElemSource<Point2d> uv);
	}

	/**
	 * A grip on the geometry of a node (from its IManipulatable geometry); modify and end give
	 * the node with the changed geometry.
	 */
	class Handle implements IHandle, Serializable
	{
		private static final long serialVersionUID = 1L;

		public final IGeomNode node;
		public final IHandle base;

		public Handle(IGeomNode node, IHandle base)
		{
			this.node = node;
			this.base = base;
		}

		@Override
		public IGeomNode getGeom()
		{
			return base.getGeom();
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return base.getPickFilter();
		}

		@Override
		public ISnapConstraint getConstraint(Point3d selectHitPt)
		{
			return base.getConstraint(selectHitPt);
		}

		@Override
		public void begin(Point3d pickLoc, ISnapConstraint constraint)
		{
			base.begin(pickLoc, constraint);
		}

		private IGeomNode wrap(Object o)
		{
			if (o instanceof IGeomNode)
				return (IGeomNode) o;
			if (o instanceof IGeom)
				return node.newNode(node.getLocalTransform(), (IGeom) o, node.getLocalElements(), node.getChildren());
			return node;
		}

		@Override
		public IGeomNode modify(Point3d loc) throws ManipException
		{
			return wrap(base.modify(loc));
		}

		@Override
		public IGeomNode end()
		{
			return wrap(base.end());
		}

		@Override
		public boolean equals(Object o)
		{
			return o instanceof Handle && ((Handle) o).base.equals(base) && ((Handle) o).node == node;
		}

		@Override
		public int hashCode()
		{
			return base.hashCode();
		}
	}

	ITransform getLocalTransform();

	IGeom getLocalGeom();

	/** Element values of the primitives of the local geometry. */
	IPropertySet getLocalElements();

	Collection<? extends IGeomNode> getChildren();

	/** A node of this kind with the given parts. */
	IGeomNode newNode(ITransform localTransform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children);

	default boolean isLeaf()
	{
		return getChildren().isEmpty();
	}

	/** One leaf node holding all geometry of the tree, transformed into this node's parent frame. */
	default IGeomNode flatten()
	{
		return GeomNodeUtil.flatten(this, IGeom.ALL);
	}

	/** As flatten, keeping only primitives of the kinds in primMask. */
	default IGeomNode flatten(int primMask)
	{
		return GeomNodeUtil.flatten(this, primMask);
	}

	/**
	 * The element values of one kind for the primitives of the whole tree, in the order of the
	 * flattened geometry (this node's geometry, then each child's).
	 */
	default <T> IElemSource<T> getElements(thunderheadeng.geometry.objs.elem.Elements.ElemProp<T> prop)
	{
		return GeomNodeUtil.collectElements(this, prop);
	}

	/** Number of primitives of the kinds in primMask in the whole tree. */
	default int getNumPrims(int primMask)
	{
		int n = getLocalGeom().getNumPrims(primMask);
		for (IGeomNode c : getChildren())
			n += c.getNumPrims(primMask);
		return n;
	}

	/** Adds the bounds of the tree (in the parent frame) to bb and returns it. */
	default AABox getBoundingBox(AABox bb)
	{
		return flatten().getLocalGeom().getBoundingBox(bb);
	}

	default IDOF getDOF()
	{
		java.util.Set<IDOF> s = new java.util.LinkedHashSet<>();
		s.add(getLocalGeom().getDOF());
		for (IGeomNode c : getChildren())
			s.add(c.getDOF());
		return IDOF.group(s);
	}

	default IDOF getRetainingDOF()
	{
		java.util.Set<IDOF> s = new java.util.LinkedHashSet<>();
		s.add(getLocalGeom().getRetainingDOF());
		for (IGeomNode c : getChildren())
			s.add(c.getRetainingDOF());
		return IDOF.group(s);
	}

	/** The tree moved by xform (the transform is applied to the geometry). */
	default IGeomNode transform(TransformInfo xform)
	{
		if (xform.isIdentity())
			return this;
		TransformInfo full = xform.concatenate(getLocalTransform());
		java.util.List<IGeomNode> kids = new java.util.ArrayList<>();
		for (IGeomNode c : getChildren())
			kids.add(c.transform(full));
		return newNode(thunderheadeng.geometry.objs.transform.TransformUtil.IDENTITY, getLocalGeom().transform(full, 0),
				getLocalElements(), kids);
	}

	/** The tree moved by xform, by changing only the local transform. */
	default IGeomNode quickTransform(TransformInfo xform)
	{
		if (xform.isIdentity())
			return this;
		return newNode(xform.xform.concatenate(getLocalTransform()), getLocalGeom(), getLocalElements(), getChildren());
	}

	/** The tree without empty leaves. */
	default IGeomNode prune()
	{
		java.util.List<IGeomNode> kids = new java.util.ArrayList<>();
		for (IGeomNode c : getChildren())
		{
			IGeomNode p = c.prune();
			if (p.getNumPrims(IGeom.ALL) > 0)
				kids.add(p);
		}
		return newNode(getLocalTransform(), getLocalGeom(), getLocalElements(), kids);
	}

	/** The node to pick and draw; the same node unless it must be simplified. */
	default IGeomNode getPickable(Runnable invalidate, boolean wireframe)
	{
		return this;
	}

	/** Gives uv in place of every UV set, and to every node with faces that has none, in the whole tree. */
	default IGeomNode initUVElements(IElemSource<Point2d> uv)
	{
		return applyUVElements((n, s, cur) -> uv).applyDefaultUVElements(uv);
	}

	/** Gives uv as the UV set of every node with faces that has no UV set. */
	default IGeomNode applyDefaultUVElements(IElemSource<Point2d> uv)
	{
		return GeomNodeUtil.mapUV(this, (n, s, cur) -> uv, null, true, new int[1]);
	}

	/** Replaces each UV set of each node by mapper(node index, set index, current UVs). */
	default IGeomNode applyUVElements(UVMapper mapper)
	{
		return GeomNodeUtil.mapUV(this, mapper, null, false, new int[1]);
	}

	/** Sets the UV set called name of each node to mapper(node index, current UVs of that set). */
	default IGeomNode applyUVElements(String name, BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> mapper)
	{
		return GeomNodeUtil.mapUV(this, (n, s, cur) -> mapper.apply(n, cur), name, false, new int[1]);
	}

	/** Replaces the element source of one kind in each node by mapper(node index, current source). */
	@SuppressWarnings("rawtypes")
	default IGeomNode applyElements(thunderheadeng.geometry.objs.elem.Elements.ElemProp<?> prop, BiFunction<Integer, IElemSource, IElemSource> mapper)
	{
		return GeomNodeUtil.mapElements(this, prop, mapper, new int[1]);
	}

	/** @return true if the node (with its children when recursive) has no primitives. */
	default boolean isGeomEmpty(boolean recursive)
	{
		return recursive ? getNumPrims(IGeom.ALL) == 0 : getLocalGeom().getNumPrims(IGeom.ALL) == 0;
	}

	/** Passes to out the handles of the manipulatable geometry of node's leaves. */
	static void generateLocalHandles(IGeomNode node, Consumer<? super IHandle> out)
	{
		if (node.getLocalGeom() instanceof IManipulatable)
			((IManipulatable) node.getLocalGeom()).generateManipHandles(h -> out.accept(new Handle(node, h)));
		for (IGeomNode c : node.getChildren())
			generateLocalHandles(c, out);
	}
}
