/*
 * Gives default picking, bounds and transform behaviour to objects that hold one mutable geometry
 * through getGeom and setGeom. Point picks and box picks both go to static IPickable helpers,
 * which receive a supplier that builds pick geometry from getGeom and DEF_PROPS. Overloads that
 * take no display properties pass NO_DISP_PROPS.
 */
package merlin.geom;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

public interface IMerlinGeomSrc extends IMutableGeomSrc, IDisplayableGeomSrc, IPickable
{
	/**
	 * Display properties that report no wireframe and zero curve and face error, used by the pick
	 * overloads that take no IDisplayProps.
	 */
	public static final IDisplayProps NO_DISP_PROPS = new IDisplayProps() {		
		@Override
		public boolean isWireframe(Object geomObj) {return false;}

		public double getCurveError() {return 0;}

		public double getFaceError() {return 0;}
	};
	
	/**
	 * Builds a new DisplayGeom from the current geometry and DEF_PROPS on every call.
	 */
	default DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable callback)	{
		return new DisplayGeom(getGeom(), DEF_PROPS);
	}	
	
	@Override
	default AABox getBounds()	{return getGeom().getBoundingBox(new AABox());}	
	
	default void pickPoints(IIsectCollector isectCollector, IIsectFilter filter, Point3d org, Vector3d direction,
			double radius, ITest<AABox> predicate)	
	{
		pickPoints(isectCollector, filter, org, direction, radius, predicate, NO_DISP_PROPS);
	}	
	
	@Override
	default void pickPoints(IIsectCollector isectCollector, IIsectFilter filter, Point3d org, Vector3d direction,
		double radius, ITest<AABox> pred, IDisplayProps dispProps)	
	{
			// The lambda puts off building pick geometry until IPickable.pickPoints calls it, and
			// passes the collector's validate method as the callback.
			IPickable.pickPoints(this, ()->getPickGeom(dispProps, isectCollector::validate)
				, isectCollector, filter, org, direction, radius, pred);
	}
	
	default void pickBox(IBoxCollector boxCollector, IIsectFilter filter, ConvexHull hull) {
		pickBox(boxCollector, filter, hull, NO_DISP_PROPS);		
	}
	
	@Override
	default void pickBox(IBoxCollector boxCollector, IIsectFilter filter, ConvexHull hull, IDisplayProps dispProps)	{		
		// Takes the same route as point picking, but passes an empty callback.
		IPickable.pickBox(this, ()->getPickGeom(dispProps, ()->{}), boxCollector, filter, hull);		
	}
	
	default void getAll(Consumer<Object> accept, IIsectFilter filter)	{
		if(filter.acceptPickObject(this))
			accept.accept(this);	
	}
	
	default void transform(TransformInfo xform)	{
		// An identity transform returns early, so the geometry is left as it is and setGeom is not
		// called.
		if(xform.isIdentity())	{return;}		
		setGeom(getGeom().transform(xform));
	}
}
