/*
 * Drag handle that moves an agent. It shows as a point at the agent's location and picks only
 * faces of spaces that allow occupants. On each drag step it re-runs the location search at the
 * picked point and replaces its AgentGeom when the result is acceptable. end returns the last
 * accepted geometry.
 */
package merlin.data.egress.agents;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class LocHandle implements IHandle {
    protected AgentGeom d_geom;
    public LocHandle(AgentGeom geom) { d_geom = geom; }

    @Override
    public boolean equals(Object obj) { return obj==this || obj instanceof LocHandle; }

    @SuppressWarnings("unchecked")
    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(new Point( d_geom.location.point));
    }
    @Override
    public Pair<SnapMode,IIsectFilter> getPickFilter() {
        DefaultFilter filt = new DefaultFilter(IEgressOccupiable.class, GeomType.FACE){
            @Override
            public boolean acceptPickObject(Object obj) {
                // The cast relies on the base filter having already restricted picks to occupiable
                // objects.
                return super.acceptPickObject(obj) && ((IEgressOccupiable)obj).getOccupantsAllowed();
            }
        };
        return new Pair<>(SnapMode.FILTERED_TWO_PASS,filt);
    }

    @Override
    public ISnapConstraint getConstraint(Point3d hand) {
        return null;
    }

    @Override
    public void begin(Point3d origin,ISnapConstraint s) { }
    @Override
    public AgentGeom modify(Point3d to) throws ManipException {
        // Shape, radius, heading and room filter are kept, and only the position changes. A result
        // without a room, one overlapping walls, or one failing the filter aborts the step with
        // ManipException and leaves the previous geometry in place.
        OccLocation loc = MerlinApp.getApp().getData().findValidOccLocation(d_geom.shape,
                to, new UnitDouble(d_geom.radius*2d,Geometry.LENGTH_UNIT),d_geom.angle, 0, d_geom.roomFilter);
        if (loc.room==null || loc.overlapsWalls || loc.failsFilter) throw new ManipException();
        d_geom = new AgentGeom(d_geom.shape, loc, d_geom.radius,d_geom.angle, d_geom.roomFilter,d_geom.includeAttachedPositions);
        return d_geom;
    }

    @Override
    public AgentGeom end() { return d_geom; }
}
