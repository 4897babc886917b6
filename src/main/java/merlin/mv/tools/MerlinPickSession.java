/*
 * Runs one picking pass over the Merlin model. Callers bracket work with begin and end, which hold
 * a data read lock while any pass is active. getPickConfigs yields an egress config plus either
 * one unclipped import config or one per visible floor. Each config calls back into find, which
 * queries the geometry locator and keeps only geometry whose floor-clipped state matches the
 * config. Visibility, occlusion and class-priority callbacks shape which hits count and how they
 * sort.
 */
package merlin.mv.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.geom.GeomLocator;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.Snappers.GridSnapper;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickConfig;
import thunderheadeng.scene3d.picking.IPickSession;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.tools.IAdvancedTool;
import thunderheadeng.util.theUtil;

class MerlinPickSession implements IPickSession
{
	final MerlinPickRoot d_root;
	private final Camera d_camera;
	private final Predicate<Object> d_isWireframe;
	
	/**
	 * Nesting depth of begin calls; picking is active while it is above zero.
	 */
	private int d_active;
	/**
	 * Read lock held from the outermost begin to the matching end, null otherwise.
	 */
	private MerlinData.ReadLock d_lock;
	
	MerlinPickSession(MerlinPickRoot root)
	{
		d_root = root;
		d_camera = d_root.d_mv.getMainView().getCamera();
		d_isWireframe = d_root.d_mv.getDisplayManager().getWireframeTester();
		
		d_active = 0;
		d_lock = null;
	}
	
	@Override
	public boolean isActive()
	{
		return d_active > 0;
	}
	
	@Override
	public void begin()
	{
		// Only the first begin takes the lock; nested begins just raise the count.
		if(d_active++ == 0)
		{
			assert d_lock == null;
			d_lock = d_root.d_data.lockRead();
		}
	}
	
	@Override
	public void end()
	{
		// The last end releases the lock, so nested begin/end pairs share one lock.
		if(--d_active == 0)
		{
			assert d_lock != null;
			d_lock.close();
			d_lock = null;
		}
	}

	@Override
	public IPickConfig[] getPickConfigs()
	{
		assert isActive();
		List<IPickConfig> configs = new ArrayList<>();
		
		//special config that contains global object picking
		configs.add(new MerlinEgressPickConfig(this));
		
		// Stays true only if every visible floor's clip accepts everything; with no visible floors
		// it also stays true.
		boolean all = true;
		List<IPickConfig> floorConfigs = new ArrayList<>();
		
		for(Floor floor : d_root.d_data.floors.getMembers(Floor.class))
		{
			if(!floor.isVisible())
				continue;
			ConvexHull clip = d_root.d_data.floors.getClippingRegion(floor);
			floorConfigs.add(new MerlinImportPickConfig(this, clip));
			all &= clip.acceptsAll();
		}
		
		// When no floor clips, one unbounded import config replaces identical per-floor configs,
		// so the same geometry is not searched once per floor.
		if(all)
			configs.add(new MerlinImportPickConfig(this, new ConvexHull(new Plane3d[0])));
		else
			configs.addAll(floorConfigs);
		
		//we now have one config that contains global "egress" picking,
		// and then either one unclipped import config or one import config per visible floor
		
		return theUtil.toArray(configs, IPickConfig.class);
	}
	
	@Override
	public boolean isVisible(IPickConfig config, Object obj)
	{
		assert isActive();
		// While a manipulation runs, handles and the objects being manipulated are hidden from
		// picking.
		if(d_root.d_mv.getManipMgr().isManipulating() &&
			(obj instanceof IHandle || d_root.d_mv.getManipMgr().isManipulating(obj)))
		{
			return false;
		}
		return d_root.d_data.isVisible(obj);
	}
	
	@Override
	public boolean isWireframe(IPickConfig config, Object obj)
	{
		assert isActive();
		return d_isWireframe.test(obj);
	}
	

	@Override
	public boolean isOcclusionTarget(Object obj, boolean autoSnap)
	{
		assert isActive();
		// Handles never occlude while an agent is being manipulated.
		if(obj instanceof IHandle && d_root.d_mv.getManipMgr().getCurrentManipObj() instanceof EgressAgent)
			return false;
		if(autoSnap)
			return true;
		// Grid snaps occlude only under a perspective camera; other snap constraints never occlude
		// unless autoSnap is set.
		if(obj instanceof GridSnapper)
			return d_camera instanceof PerspectiveCamera;
		return !(obj instanceof ISnapConstraint);
	}

	@Override
	public boolean isOcclusionSource(Object obj)
	{
		assert isActive();
		if(obj instanceof IHandle)
			return false;
		return true;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		assert isActive();
		// Example: an IHandle (0) against an EgressCorridor (7) gives -7, so the handle sorts
		// first.
		return getClassPreference(o1) - getClassPreference(o2);
	}

	private int getClassPreference(Object o)
	{
		for(int i = 0; i < MerlinPickRoot.PICK_PREFS.length; i++)
			if(MerlinPickRoot.PICK_PREFS[i].isInstance(o))
				return i;
		return MerlinPickRoot.PICK_PREFS.length;
	}

	private double getVolume(Object o)
	{
		if(o instanceof IMerlinGeomSrc)
		{
			AABox box = ((IMerlinGeomSrc)o).getBounds();
			return box == null ? Double.MAX_VALUE : box.volume(2.220446049250313e-16);
		}
		return Double.MAX_VALUE;
	}

	public boolean isFloorFilteredGeom(MerlinData data, Object obj)
	{
		return d_root.d_mv.getDisplayManager().isClippedByFloor(obj);
	}
	
	@Override
	public void pickPoints(IPickable geom, IIsectCollector collector, IIsectFilter filter,
		Point3d ptEye, Vector3d ray, double radius, ITest<AABox> boundFilter)
	{
		assert isActive();
		geom.pickPoints(collector, filter, ptEye, ray, radius, boundFilter,
			d_root.d_mv.getDisplayProps());
	}
	
	@Override
	public void pickBox(IPickable geom, IBoxCollector collector, IIsectFilter filter,
	                    ConvexHull box)
	{
		assert isActive();
		geom.pickBox(collector, filter, box, d_root.d_mv.getDisplayProps());
	}
	
	///////////////////////////////
	// implementation methods
	
	final void findAdditionalSnaps(ITest<AABox> test, IResult<IPickable> result)
	{
		// The snap basis is fetched lazily from the current tool, giving null when the tool is not
		// an IAdvancedTool.
		IPickSession.findAdditionalSnaps(test, result, d_camera, 
			d_root.d_mv.getManipMgr().isManipulating(), () ->
		{
			Tool tool = d_root.d_mv.getTools().getCurrentTool();
			return tool instanceof IAdvancedTool ? ((IAdvancedTool)tool).getAngledSnapBasis() : null;
		});
	}
	
	//imports selects geometry that is clipped by floor, otherwise geometry that is not
	public void find(ITest<AABox> test, IResult<IPickable> result, boolean useZRange, boolean imports)
	{
		assert isActive();
		GeomLocator locator = d_root.d_data.geomLocation.getLocator();
		
		// Adapts the locator's results: non-pickable geometry is dropped before the floor-clipped
		// check.
		final IResult<IDisplayableGeomSrc> result1 = (geom, containment) ->
		{
			if(!(geom instanceof IPickable))
				return;
			// Keeps geometry only when its floor-clipped state equals the imports flag, so egress
			// and import configs never mark the same object.
			if(imports == MerlinPickSession.this.isFloorFilteredGeom(d_root.d_data, geom))
				result.mark((IPickable)geom, containment);
		};
		
		// The Z-range choice reaches the locator as flag 4; without it no flags are passed.
		final int flags = useZRange ? 4 : 0;
		locator.find(test, result1, flags);
	}
}
