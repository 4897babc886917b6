/*
 * Supplies snap points on an endless construction grid for picking: it acts as a geometry source
 * but has no bounds, geometry or display of its own, and only answers point picks. pickPoints
 * checks the filter, uses the ray's closest axis to choose the X, Y or Z plane routine, and that
 * routine intersects the ray with the plane. The two in-plane coordinates are then rounded to
 * multiples of the spacing, or set to 0 in origin-only mode. Vertices snap both coordinates and
 * edges snap only the nearer one. The setters for spacing, visibility and origin-only notify
 * observers.
 */
package merlin.mv.Snappers;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theObservable;

public class GridSnapper extends theObservable implements IMerlinGeomSrc
{
    /**
     * Converted to Geometry.LENGTH_UNIT on each snap. A zero spacing makes every snapped
     * coordinate 0, because Math.round of an infinite or NaN quotient, multiplied by 0, gives 0.
     */
    private UnitDouble      d_spacing;
    private boolean         d_visible     = true;
    /**
     * When true, both in-plane snap coordinates are 0 instead of the nearest grid line, so edges
     * snap onto the two axes through the plane's origin.
     */
    private boolean         d_originOnly  = false;

    public GridSnapper(UnitDouble spacing)
    {
        d_spacing = spacing;
    }

    /**
     * Set origin only
     *
     * @param originOnly
     */
    public void setOriginOnly(boolean originOnly)
    {
        d_originOnly = originOnly;
        changed();
    }

    /**
     * Returns null instead of throwing when the superclass refuses to clone.
     */
    @Override
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
     * Notify observers
     */
    private void changed()
    {
        setChanged();
        tryFireNotification();
    }

    @Override
    public void setVisible(boolean visible)
    {
        d_visible = visible;
        changed();
    }

    @Override
    public boolean isVisible()
     {
        return d_visible;
    }

    /**
     * Set snap spacing
     *
     * @param spacing
     *            Construction grid spacing
     */
    public void setSpacing(UnitDouble spacing)
    {
        d_spacing = spacing;
        changed();
    }

    /**
     * Get snap spacing
     *
     * @return spacing Spacing between grid lines
     */
    public UnitDouble getSpacing()
    {
        return d_spacing;
    }

    /**
     * The grid has no finite extent, so there are no bounds, no geometry and nothing to draw.
     * Picking reaches it only through pickPoints.
     */
    @Override
    public AABox getBounds()
    {
        return null;
    }

    @Override
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.EMPTY_NODE;
    }

    @Override
    public void setGeom(IGeomNode geom)
    {
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps options)
    {
        return DisplayGeom.EMPTY;
    }

    /**
     * Box selection never collects the grid.
     */
    @Override
    public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull cnvx, IDisplayProps draw)
    {
    }

    @Override
    public void pickPoints(IIsectCollector collector, IIsectFilter pickFilter, Point3d origin, Vector3d direction,
             double domTol, ITest<AABox> boundsFilter, IDisplayProps mergedProps)
    {
        if (!pickFilter.acceptPickObject(this))
            return;

        // Edges and vertices are tested separately, so a single pick can add two candidates: one
        // on a grid line and one on a grid crossing.
        boolean acceptEdge = pickFilter.acceptGeomType(this, GeomType.EDGE);
        boolean acceptVert = pickFilter.acceptGeomType(this, GeomType.VERTEX);
        if (!acceptEdge && !acceptVert)
            return;

        // The axis index 0, 1 or 2 selects the X, Y or Z plane routine in getClosestPoints.
        int closestAxis = Util3D.getClosestAxis(direction);
        if (acceptEdge)
            getClosestPoints(collector, GeomType.EDGE, closestAxis, origin, direction);
        if (acceptVert)
            getClosestPoints(collector, GeomType.VERTEX, closestAxis, origin, direction);
    }

    /**
     * Adds closest point on grid (in construction plane) to input ray
     */
    private void getClosestPoints(IIsectCollector collector, GeomType type, int axis, Point3d origin, Vector3d direction)
    {
        // The point handed to addInfinite is null when the ray has no intersection with the chosen
        // plane, or when the plane routine returns null.
        switch (axis)
        {
            case 0 :
                collector.addInfinite(this, getXPlaneSnapPoint(type, origin, direction), type, null);
                break;
            case 1 :
                collector.addInfinite(this, getYPlaneSnapPoint(type, origin, direction), type, null);
                break;
            case 2 :
                collector.addInfinite(this, getZPlaneSnapPoint(type, origin, direction), type, null);
                break;
            default :
                assert false;
                break;
        }
    }
    
    /**
     * Gets snap point at intersection of pickray with a construction plane
     *
     * @param origin
     *            Ray origin
     * @param direction
     *            Ray direction
     *
     * @return Snapped intersection point, or null without intersection
     */
    public Point3d getXPlaneSnapPoint(GeomType type, Point3d origin, Vector3d direction)
    {
        Point3d planeInter = new Point3d();
        // If the ray does not intersect, the result is null and no snapping is done.
        if (!Inter3D.lineXPlaneIntersection(planeInter, origin, direction, 0, 0))
            return null;
        Point2d p2d = getPlaneSnapPoint(type, planeInter.y, planeInter.z);
        // The X coordinate is kept from the intersection, and the snapped (y, z) pair is mapped
        // back into 3D.
        return null == p2d ? null : new Point3d(planeInter.x, p2d.x, p2d.y);
    }

    public Point3d getYPlaneSnapPoint(GeomType type, Point3d origin, Vector3d direction)
    {
        Point3d planeInter = new Point3d();
        if (!Inter3D.lineYPlaneIntersection(planeInter, origin, direction, 0, 0))
            return null;
        Point2d p2d = getPlaneSnapPoint(type, planeInter.x, planeInter.z);
        // The Y coordinate is kept, and the snapped pair fills X and Z.
        return null == p2d ? null : new Point3d(p2d.x, planeInter.y, p2d.y);
    }

    public Point3d getZPlaneSnapPoint(GeomType type, Point3d origin, Vector3d direction)
    {
        Point3d planeInter = new Point3d();
        if (!Inter3D.lineZPlaneIntersection(planeInter, origin, direction, 0, 0))
            return null;
        Point2d p2d = getPlaneSnapPoint(type, planeInter.x, planeInter.y);
        // The Z coordinate is kept, and the snapped pair fills X and Y.
        return null == p2d ? null : new Point3d(p2d.x, p2d.y, planeInter.z);
    }
    
    /**
     * Returns point in 2D which is on grid
     */
    private Point2d getPlaneSnapPoint(GeomType type, double x, double y)
    {
        double spacing = getSpacing().getValue(Geometry.LENGTH_UNIT);
        
        // Rounds to the nearest multiple, with halves rounded up. With spacing 0.5, x = 1.3 gives
        // 2.6, which rounds to 3, giving 1.5. x = -1.25 gives -2.5, which rounds to -2, giving
        // -1.0.
        double ax = d_originOnly ? 0d : Math.round(x / spacing) * spacing;
        double ay = d_originOnly ? 0d : Math.round(y / spacing) * spacing;
        
        if (type == GeomType.VERTEX)
            return new Point2d(ax, ay);
        
        // Edges - snap the coordinate closer to the grid, keep the other
        
        // Calc deltas to grid
        double dx = x - ax;
        double dy = y - ay;
        
        // Closer to grid for x than y?
        // In this case snap x to grid and keep y
        if (dx * dx <= dy * dy)
            return new Point2d(ax, y);
        
        // Otherwise, take y closer to grid
        return new Point2d(x, ay);
    }
}
