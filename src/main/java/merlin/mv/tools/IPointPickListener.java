package merlin.mv.tools;

import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Interface for a tool listener that picks a single point for some
 * purpose. We set this so that we can process the point.
 * <P>
 * @is.template == Interface
 *
 */
public interface IPointPickListener
{
	/*
	 * Get the set of points that can snap for this 
	 * point pick operation.
	 * @param t tool for which we are snapping
	 * @return set of stuff that can be snapped to.
	 */
	public Pair<SnapMode,IIsectFilter> getSnapInfo(CursorTool t);
	/**
	 * Set this point.
	 * @param mgeom may be <code>null</code>
	 * @param p the point to set
	 * @is.roundtrip
	 */
	public void pointPicked(IMerlinGeomSrc mgeom, UnitPoint3D p);
	
	/** 
	 * Stop this picking mode and reset the form. 
	 * @is.roundtrip
	 */
	public void stopPicking();
	
	/**
	 * Indicates if it is ok to pick from the floor plane if nothing
	 * else can be snapped to. Off by default. */
	public default boolean allowPickFromFloorZ() { return false; }
	
	/**
	 * Requires at least one snap, since iterator().next() throws NoSuchElementException on an
	 * empty collection. Only the first snap is used, and its object must be an IMerlinGeomSrc or
	 * the cast throws; a null object reaches pointPicked as a null mgeom.
	 */
	public default void pointSnapped(SnapInfo s)
	{
		IsectInfo isect = s.snaps.iterator().next();
		UnitPoint3D p = MerlinUtil.getUPoint3D(isect.isectPoint);
		pointPicked((IMerlinGeomSrc) isect.obj, p);
	}
}
