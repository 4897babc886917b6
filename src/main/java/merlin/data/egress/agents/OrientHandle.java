/*
 * Drag handle that turns an agent. It shows as a line segment from the agent's point along its
 * heading, and it constrains the hand to the horizontal plane through that point. Each drag step
 * measures the angle to the hand and validates the turned pose at the same point. When the pose is
 * accepted, the handle keeps the new AgentGeom for end.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.geom.Geometry;
import merlin.geom.Inter2D;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class OrientHandle implements IHandle {
    private final double handleLength;
    private AgentGeom d_geom;

    public OrientHandle(AgentGeom geom) {
        d_geom = geom;
        // Handle length is the shortest distance from the body polygon's centroid to any edge, or
        // the radius for other shapes, but at least 0.5. A 2×2 square body gives squared distance
        // 1, so the length is 1; a cylinder of radius 0.23 gets 0.5.
        Point3d[]pts;
        double dist=Double.MAX_VALUE;
        if (geom.shape.type== VehicleShape$ShapeType.POLYGON && geom.shape.vehicleShape!=null) {
            pts=geom.shape.vehicleShape.getBodyPoints();
            Point3d center = Util3D.simplePolygonCentroid(pts);

            for(int i=0;i<pts.length;i++) {
                double d = Inter3D.distSqToNearestPtOnLineSeg(pts[i],pts[(i+1)%pts.length],center);
                if(d<dist)dist=d;
            }
            // Distances are squared inside the loop, and the root is taken once. An empty point
            // array leaves the sentinel in place, which becomes length 1.
            dist = dist==Double.MAX_VALUE?1:Math.sqrt(dist);
        } else {
            dist = geom.radius;
        }
        handleLength = Math.max(dist,0.5);
    }
    @Override
    public boolean equals(Object obj) { return obj==this || obj instanceof OrientHandle; }

    @Override public IGeomNode getGeom() {
        // A unit +X vector is turned by the heading, scaled to the handle length and offset to the
        // agent's point to give the far end.
        Vector3d pt = new Vector3d(1,0,0);
        Inter.rotateTuple2D(pt, d_geom.angle, new Point3d(0,0,0));
        pt.scale(handleLength);
        pt.add(d_geom.location.point);
        Point3d pt2 = new Point3d(pt);
        return GeomNodeUtil.newNode(new LineSeg(d_geom.location.point,pt2));
    }

    @Override
    public void begin(Point3d origin,ISnapConstraint s) {}
    @Override
    public AgentGeom modify(Point3d to) throws ManipException {
        // The heading is the angle at the agent's point between the +X direction and the hand, as
        // computed by Inter2D.getAngle.
        Point3d end1 = d_geom.location.point;
        Point3d end2 = new Point3d(end1);
        end2.add(new Point3d(1,0,0));
        double ang = Inter2D.getAngle(end1,end2,to);

        OccLocation loc = MerlinApp.getApp().getData().findValidOccLocation(d_geom.shape,
                d_geom.location.point, new UnitDouble(d_geom.radius*2d,Geometry.LENGTH_UNIT),ang, 0, d_geom.roomFilter);
        // Same acceptance test as the location handle: a rejected angle throws, and the previous
        // geometry stays.
        if (loc.room==null || loc.overlapsWalls || loc.failsFilter) throw new ManipException();
        d_geom = new AgentGeom(d_geom.shape, loc, d_geom.radius,ang, d_geom.roomFilter,d_geom.includeAttachedPositions);
        return d_geom;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object end() { return d_geom; }

    @Override
    public Pair<SnapMode,IIsectFilter> getPickFilter() {
        return new Pair<>(SnapMode.ANY,null);
    }
    @Override
    public ISnapConstraint getConstraint(Point3d hand) {
        // Keeps the hand on the horizontal plane through the agent, so the angle is measured in
        // plan.
        return new PlanarConstraint(new Plane3d(GeomConstants.VEC3D_ZPOS,d_geom.location.point));
    }
}
