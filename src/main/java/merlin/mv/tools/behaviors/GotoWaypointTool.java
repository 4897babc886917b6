/*
 * Sets a waypoint destination for a goto builder through RoomLocFunc. A picked room location
 * becomes the waypoint, and a plane through it with the room normal is supplied. A later point
 * sets the arrival radius. The commit step commits and finishes only for a valid waypoint.
 */
package merlin.mv.tools.behaviors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.builders.GotoActionBuilder;
import merlin.builders.GotoActionBuilder.Type;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.tools.RoomLocFunc;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class GotoWaypointTool extends BehaviorActionTool<GotoActionBuilder> {

  public GotoWaypointTool(ModelView view) {

    super(view,

    new RoomLocFunc<GotoWaypointTool>(
        (tool, occ, norm, loc) -> tool.props().setWaypointDest(occ, norm, new UnitPoint3D(loc, Geometry.LENGTH_UNIT)),
        tool -> {
          // The plane passes through the current destination point and uses the room normal stored
          // on the builder.
          final Point3d pt = ((GotoActionBuilder) tool.props()).getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT);
          final Vector3d roomNormal = ((GotoActionBuilder) tool.props()).getRoomNormal();
          return new Plane3d(roomNormal, pt);
        },
        (tool, pt) -> {
          if (tool.isWaypoint()) {
            // set arrival radius from the distance to the destination
            final Point3d pt2 = ((GotoActionBuilder) tool.props()).getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT);
            // The radius is the straight-line distance from the destination to the given point.
            // For example, destination (0,0,0) and point (3,4,0) give 5 in length units.
            final double dist = pt2.distance(pt);
            ((GotoActionBuilder) tool.props()).setArriveRadius(new UnitDouble(dist, Geometry.LENGTH_UNIT));
          }
        }, (tool, component) -> {
          
          // Nothing happens unless the type is WAYPOINT and the builder is valid; otherwise the
          // tool stays active.
          if (tool.isWaypoint() && ((GotoActionBuilder)tool.props()).isValid()) {
            ((GotoActionBuilder)tool.props()).commit(component);
            tool.finish();
          }
        }));
    clearSnapInfo();
  }
  
  private boolean isWaypoint() {
    return props().getType() == Type.WAYPOINT;
  }

}
