/*
 * Drag handle that moves one side of a door onto another room edge while the opposite side stays
 * fixed. On each call, modify starts from the geometry the handle was created with and looks up
 * door locations near the pick under a data read lock. It uses the first location for which
 * findBoundaryDoor builds a door against the fixed side. That door is stored in d_geom, which
 * getLocation shows and end returns, and each failed step raises ManipException.
 */
package merlin.data.egress.geom;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

public class EgressDoor$DoorGeom$RoomHandle implements IHandle
  {
    private EgressDoor$DoorGeom d_geom;
    private final boolean d_edge1;
    /**
     * Every modify starts from this creation-time geometry rather than from earlier drags, so
     * successive moves do not build on each other.
     */
    private final EgressDoor$DoorGeom d_origGeom;

    public EgressDoor$DoorGeom$RoomHandle(EgressDoor$DoorGeom geom, boolean edge1)
    {
      d_geom = geom;
      d_origGeom = geom;
      d_edge1 = edge1;
    }
    @Override
    public boolean equals(Object obj)
    {
      if (obj == this)
        return true;
      if (!(obj instanceof EgressDoor$DoorGeom$RoomHandle))
        return false;
      final EgressDoor$DoorGeom$RoomHandle handle = (EgressDoor$DoorGeom$RoomHandle) obj;
      // Handles on doors that differ in thinness never compare equal, whichever side they
      // control.
      if (handle.d_origGeom.isThin() != d_origGeom.isThin())
        return false;
      return d_edge1 == handle.d_edge1;
    }
    public Pair<SnapMode, IIsectFilter> getPickFilter()
    {
      return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS,
          new DefaultFilter(EgressRoom.class, GeomType.FACE_EDGE));
    }
    public IGeomNode getGeom()
      {
        return GeomNodeUtil.newNode(new Point(getLocation()));
      }
    /**
     * The handle sits at the middle of the chosen side; a two-point boundary uses points 0 and 1
     * for both sides.
     */
    protected Point3d getLocation()
      {
        final Point3d[] bounds = d_geom.getBoundary();

        if (!d_edge1 && bounds.length != 2)
          {
            assert bounds.length >= 4;
            return Util3D.getMidPoint(bounds[2], bounds[3]);
          }
        else return Util3D.getMidPoint(bounds[0], bounds[1]);
      }
    /**
     * There is no snap constraint: the pick may move freely and is matched to room edges in
     * modify.
     */
    public ISnapConstraint getConstraint(Point3d pick)
      {
        return null;
      }
    public void begin(Point3d pick, ISnapConstraint con)
      {
      }
    @Override
    public Object modify(Point3d pt) throws ManipException
      {
        final Point3d[] boundary = d_origGeom.getBoundary();

        final LineSeg attachedEdge2;
        final IEgressOccupiable room2;

        // The side that is not dragged stays fixed, and its edge and room are what the new door is
        // searched against.
        if (d_edge1)
          {
            attachedEdge2 = d_origGeom.d_attachedEdge2;
            room2 = d_origGeom.d_room2;
          }
        else
          {
            attachedEdge2 = d_origGeom.d_attachedEdge1;
            room2 = d_origGeom.d_room1;
          }

        final int start = d_edge1 ? 0 : 2;

        // These are the dragged side's points followed by the fixed side's; the modulo lets a
        // two-point boundary reuse points 0 and 1 for both.
        final Point3d p1_1 = boundary[(start + 0) % boundary.length];
        final Point3d p1_2 = boundary[(start + 1) % boundary.length];
        final Point3d p2_1 = boundary[(start + 2) % boundary.length];
        final Point3d p2_2 = boundary[(start + 3) % boundary.length];

        final double max_dp = EgressDoor.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);

        // The read lock is held for the whole search, so the model cannot change between
        // findDoorLocs and findBoundaryDoor.
        try (MerlinData.ReadLock lock = MerlinApp.getApp().getData().lockRead())
          {
            final Collection<EgressDoor$DoorLoc> locLines =
                EgressDoor.findDoorLocs(MerlinApp.getApp().getData(), pt, 1e-6, 0, max_dp);

            if (locLines.isEmpty())
              throw new ManipException();

            // The wider of the two sides is the width asked of the new door.
            final double edgeLen = Math.max(
                p1_1.distance(p1_2), p2_1.distance(p2_2));

            final Vector3d t = attachedEdge2.getTangent(0, ICurve.Orient.POSITIVE, false);
            // This is the parameter span of the fixed side's boundary along its edge, so the new
            // door is built over that same span.
            final double tLow = Inter3D.nearestTOnLine(attachedEdge2.p1, t, p2_1);
            final double tHigh = Inter3D.nearestTOnLine(attachedEdge2.p1, t, p2_2);

            for (EgressDoor$DoorLoc loc : locLines)
              {
                final EgressDoor$DoorSearchResult res = EgressDoor.findBoundaryDoor(
                    room2, attachedEdge2, tLow, tHigh,
                    loc.room, loc.edge, edgeLen, max_dp);

                if (res != null)
                  {
                    EgressDoor$DoorGeom newGeom = res.dg;

                    // The result is reversed only when the first side is dragged; a null door or
                    // boundary aborts the move.
                    if (d_edge1)
                      newGeom = newGeom.reverseDoor();

                    if (newGeom == null || newGeom.getBoundary() == null)
                      throw new ManipException();

                    // The new door keeps the original direction vector.
                    newGeom = newGeom.setDirection(d_origGeom.d_dirVec);
                    return (d_geom = newGeom);
                  }
              }
          }
        throw new ManipException();
      }

    @Override
    public Object end()
      {
        return d_geom;
      }
  }
