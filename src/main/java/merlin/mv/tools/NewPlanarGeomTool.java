/*
 * Base for tools that draw flat geometry at the elevation held by a PlanarGeomBuilder. Snapping is
 * limited to the horizontal plane at that height, and helpers turn snapped 3D points into 2D plan
 * positions and back. Cancelling cancels the builder first, and subclasses supply the shape name
 * shown in the status line.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.PlanarGeomBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;

public abstract class NewPlanarGeomTool<T extends PlanarGeomBuilder> extends MerlinTool<T>
{
	public NewPlanarGeomTool(ModelView mv, Func<? extends T, ? extends NewPlanarGeomTool<T>> func)
	{
		super(mv, func);
	}
	
	@Override
	public boolean cancel()
	{
		props().cancel();
		return super.cancel();
	}
	
	/**
	 * Lifts a plan point to 3D at the builder's elevation; null stays null.
	 */
	protected Point3d getLoc(Point2d loc)
	{
		if (loc == null)
			return null;
		else
			return new Point3d(loc.x, loc.y, props().getZLoc().getValue(Geometry.LENGTH_UNIT));
	}
	
	protected Point3d getAddLoc() {
		return getP1().getFinalSnapLocation();
	}
	
	/**
	 * Drops z from the final snap location; null when there is no snap location.
	 */
	protected Point2d getPlanarAddLoc() {
		Point3d addLoc = getAddLoc();
		if (addLoc == null)
			return null;
		else
			return new Point2d(addLoc.x, addLoc.y);
	}
	
	protected abstract String getShapeName();
	
	protected String getStatusMessage()
	{
		if (getAddLoc() != null)
			return getShapeName() + ": " + toString(getAddLoc());
		else
			return getShapeName();
	}

	public static class Func<PropT extends PlanarGeomBuilder, ToolT extends NewPlanarGeomTool<PropT>> extends AToolFunction<ToolT>
	{
		protected Func()
		{
		}

		@Override
		public Cursor getCursor(ToolT tool)
		{
			return null;
		}

		@Override
		public ISnapConstraint getSnapConstraint(ToolT tool)
		{
			double zLoc = tool.props().getZLoc().get(Geometry.LENGTH_UNIT);
			// Plane z - zLoc = 0, so with zLoc 3 every snap lands at z = 3.
			Plane3d pl = new Plane3d(0, 0, 1, -zLoc);
			return new PlanarConstraint(pl);
		}

		@Override
		public void mousePressed(ToolT atool, MouseEvent evt)
		{
			
		}
		
		@Override
		public void mouseReleased(ToolT atool, MouseEvent evt)
		{
			
		}
		
		@Override
		public void mouseMoved(ToolT atool, MouseEvent evt)
		{
			
		}
		
		@Override
		public void mouseDragged(ToolT atool, MouseEvent evt)
		{
			// Dragging is handled like moving; the other mouse events do nothing here.
			atool.mouseMoved(evt);
		}
	}
}
