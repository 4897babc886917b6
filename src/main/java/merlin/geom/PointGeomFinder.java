/*
 * Packages a point query for a box-based spatial search. test reports how a sphere of radius eps
 * around loc meets each box, and result collects every marked geometry of type T that passes the
 * filter. After the search, getResults returns the collected map, with each entry an IsectInfo of
 * type VERTEX placed at the query point.
 */
package merlin.geom;

import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;

public class PointGeomFinder<T extends IDisplayableGeomSrc>
{
	private static class Result<T extends IDisplayableGeomSrc> implements IResult<IDisplayableGeomSrc>
	{		
		/**
		 * Keyed by object identity, so distinct geometries that compare equal are kept apart;
		 * marking the same geometry again replaces its entry.
		 */
		final Map<T, IsectInfo> d_isects = new LinkedIdentityHashMap<>();
		
		private final Point3d loc;
		private final Class<T> type;
		private final Predicate<T> filter;
		
		public Result(Point3d locLocal, Class<T> type, Predicate<T> filter)
		{
			this.loc = locLocal;
			this.type = type;
			this.filter = filter;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void mark(IDisplayableGeomSrc geom, Containment containment)
		{
			if (this.type.isInstance(geom) && this.filter.test((T)geom))
			{
				// The hit location and the lazily built Point are both the query point, not a
				// position taken from the geometry.
				this.d_isects.put((T)geom, new IsectInfo(GeomType.VERTEX, geom, loc,
						()-> new Point(loc), null, IPrimElements.NONE, IPrimProps.DEF,
						null));
			}
		}
	}
	
	public final ITest<AABox> test;
	public final IResult<IDisplayableGeomSrc> result;
	
	public PointGeomFinder(Point3d loc, double eps, Class<T> type)
	{
		// Without a filter, every instance of type is accepted.
		this(loc, eps, type, Filters.<T>acceptAll(type));
	}
	
	public PointGeomFinder(final Point3d loc, final double eps, Class<T> type, Predicate<T> filter)
	{
		this.test = new ITest<AABox>()
		{
			@Override
			public Containment test(AABox box)
			{
				return Inter3D.testSphereAABB(loc, eps, box.getMin(), box.getMax());
			}
		};
		
		this.result = new Result<>(loc, type, filter);
	}
	
	
	public Map<T, IsectInfo> getResults()
	{
		// The cast holds because the constructor always stores a Result; the live map is returned,
		// not a copy.
		return ((Result<T>)this.result).d_isects;
	}
}
