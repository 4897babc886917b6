/*
 * Previews a planar builder's 2D shape as a green edge outline of width 3.0 lying on a horizontal
 * plane at the builder's Z height, wrapped as unnamed imported geometry. Subclasses can change the
 * color or the plane by overriding getColor or getPlane.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.awt.Shape;

import merlin.builders.PlanarGeomBuilder;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPrimProps.Edge;

public class PlanarGeomBuilderDisplay extends APropsDisplay<PlanarGeomBuilder>
{
	public PlanarGeomBuilderDisplay(ModelView mv)
	{
		super(mv);
	}

	@Override
	protected Object[] getInterestingChanges()
	{
		// No property keys are listed for this display.
		return new Object[] { };
	}

	@Override
	protected IMerlinGeomSrc constructGeom(PlanarGeomBuilder props)
	{
		Shape s = props.getShape();
		// With no shape yet there is nothing to draw, so no geometry is returned.
		if(s == null)
			return null;
		ShapeGeom l = new ShapeGeom(s, getPlane(props));
		Edge prop = new Edge(getColor(),
				3.0,
				IPrimProps.DEF_STIPPLE,
				0);
		
		return new ImportedGeom("",new DisplayGeom(GeomNodeUtil.newNode(l),prop));
	}

	protected Color getColor()
	{
		return Color.GREEN;
	}
	
	protected Shape getOutline(PlanarGeomBuilder props)
	{
		return props.getShape();
	}
	
	protected Plane3d getPlane(PlanarGeomBuilder props)
	{
		// Z is converted to the geometry length unit so that the plane lines up with model
		// coordinates.
		double d = props.getZLoc().getValue(Geometry.LENGTH_UNIT);
		// Coefficients of the plane equation 0x + 0y + 1z - d = 0 with an upward normal: a Z of
		// 2.5 gives (0,0,1,-2.5), which holds exactly where z = 2.5.
		return new Plane3d(0,0,1,-d);
	}
}
