/*
 * Drag handle that slides one end of a door's boundary along its attached edge and rebuilds the
 * door geometry on each move. getLocation and getConstraint read the current boundary to place the
 * handle and restrict it to a line. modify turns the picked point into a new EgressDoor$DoorGeom
 * and stores it in d_geom, and end returns the last geometry built. A boundary of only two points
 * is a thin strut: both side settings then fall back to points 0 and 1, and modify takes a
 * separate path for it.
 */
package merlin.data.egress.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.geom.StrutUtil;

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
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.util.Pair;

class EgressDoor$DoorGeom$EdgeLocHandle implements IHandle
  {
    /**
     * The two flags pick one of the boundary's end points: d_edge1 chooses the side (points 0-1 or
     * 2-3) and d_point1 chooses the end; equals compares only these flags.
     */
    private final boolean d_edge1, d_point1;
    private EgressDoor$DoorGeom d_geom;

    public EgressDoor$DoorGeom$EdgeLocHandle(EgressDoor$DoorGeom geom, EgressDoor$DoorGeom geom2, boolean edge1, boolean point1)
    {
      d_geom = geom2;
      d_edge1 = edge1;
      d_point1 = point1;
    }

    @Override
    public boolean equals(Object obj)
    {
      return
          obj == this
              ||
              (obj instanceof EgressDoor$DoorGeom$EdgeLocHandle
                  &&
                  ((EgressDoor$DoorGeom$EdgeLocHandle) obj).d_edge1 == d_edge1
                  &&
                  ((EgressDoor$DoorGeom$EdgeLocHandle) obj).d_point1 == d_point1);
    }
    public IGeomNode getGeom()
      {
        return GeomNodeUtil.newNode(new Point(getLocation()));
      }
    /**
     * A two-point boundary has no second side, so a handle for the second side falls back to
     * points 0 and 1.
     */
    protected Point3d getLocation()
      {
        final Point3d[] bounds = d_geom.getBoundary();

        if (!d_edge1 && bounds.length != 2)
          {
            assert bounds.length >= 4;
            return d_point1 ? bounds[2] : bounds[3];
          }
        else return d_point1 ? bounds[0] : bounds[1];
      }
    /**
     * Dragging is limited to the line through the chosen side's two boundary points.
     */
    public ISnapConstraint getConstraint(Point3d translation)
      {
        final Point3d[] bounds = d_geom.getBoundary();
        if (!d_edge1 && bounds.length != 2)
          {
            assert bounds.length >= 4;
            return new LineConstraint(bounds[2], Util3D.vectorN(bounds[2], bounds[3]));
          }
        else return new LineConstraint(bounds[0], Util3D.vectorN(bounds[0], bounds[1]));
      }
    public Pair<SnapMode, IIsectFilter> getPickFilter()
    {
      return new Pair<>(SnapMode.FILTERED_TWO_PASS,
          new DefaultFilter(EgressRoom.class, GeomType.FACE_EDGE));
    }
    public void begin(Point3d pick, ISnapConstraint con)
    {
    }
    @Override
    public Object modify(Point3d pt) throws ManipException
    {
      final Point3d[] bounds = d_geom.getBoundary();

      final LineSeg attachedEdge1, attachedEdge2;
      final int start;

      // Treating the dragged side as edge 1 lets the rest of the method work in one frame; for the
      // second side the edges are swapped here and the result is reversed near the end.
      if (d_edge1)
        {
          start = 0;
          attachedEdge1 = d_geom.d_attachedEdge1;
          attachedEdge2 = d_geom.d_attachedEdge2;
        }
      else
        {
          start = 2;
          attachedEdge1 = d_geom.d_attachedEdge2;
          attachedEdge2 = d_geom.d_attachedEdge1;
        }

      // These are the widths of the dragged side and of the opposite side. The modulo keeps
      // indices in range for a two-point boundary, where both widths come from points 0 and 1.
      final double d_boundary_1 = bounds[start % bounds.length].
          distance(bounds[(start + 1) % bounds.length]);

      final double d_boundary_2 = bounds[(start + 2) % bounds.length].
          distance(bounds[(start + 3) % bounds.length]);

      // The pick is projected onto the infinite line of the dragged edge, so the door end can only
      // move along that line.
      final Point3d pt2 = Inter3D.nearestPointOnLine(
          attachedEdge1.p1, attachedEdge1.getTangent(0, ICurve.Orient.POSITIVE, false), pt);

      if (bounds.length == 2) // it's a thin strut
        {
          double extendTMin = 0;
          double extendTMax = 1;

          // The parameter range [0,1] of edge 1 is widened to cover where edge 2's ends project,
          // e.g. projections at t = -0.2 and 0.8 give a new segment spanning t from -0.2 to 1.
          double[] TPos = new double[]{
              Util3D.tOnLineSeg(attachedEdge1.p1, attachedEdge1.p2, attachedEdge2.p1),
              Util3D.tOnLineSeg(attachedEdge1.p1, attachedEdge1.p2, attachedEdge2.p2)
          };

          for (double t : TPos)
            {
              if (t > extendTMax)
                extendTMax = t;
              else if (t < extendTMin)
                extendTMin = t;
            }

          final LineSeg newLineSeg = new LineSeg(
              attachedEdge1.evaluate(extendTMin), attachedEdge1.evaluate(extendTMax));

          final Vector3d tan = newLineSeg.getTangent(0, ICurve.Orient.POSITIVE, false);
          final double tAt = Inter3D.nearestTOnLine(newLineSeg.p1, tan, pt2);
          // The door width becomes a parameter offset on the new segment, e.g. width 0.9 on a
          // segment of length 3 gives 0.3. The sign depends on which end is dragged, putting the
          // fixed end at lower or higher t.
          final double d_orig_t_edge1 = (d_point1 ? 1 : -1) * d_boundary_1 / newLineSeg.length();

          final double[] lens = Geometry.getEdgeSegment(
              newLineSeg,
              tAt, tAt + d_orig_t_edge1, 0, 1, 0, true);

          // A null result from getEdgeSegment means no valid segment fits at this position, so the
          // move is rejected with ManipException.
          if (lens == null)
            throw new ManipException();

          final Point3d[] newBoundary = StrutUtil.calcStrutBoundary(newLineSeg,
              StrutUtil.toStrutParam(newLineSeg, lens));

          // A thin strut uses the same segment for both attached edges.
          final EgressDoor$DoorGeom newGeom = new EgressDoor$DoorGeom(d_geom.d_room1, d_geom.d_room2,
              newLineSeg, newLineSeg, newBoundary, d_geom.d_dirVec, d_geom.d_allowManip);

          if (newGeom.getBoundary() == null)
            throw new ManipException();

          // Storing the new geometry lets later getLocation, getConstraint and end calls see it.
          return (d_geom = newGeom);

        }
      else // thick strut
        {
          final Vector3d edge1Tan = attachedEdge1.getTangent(0, ICurve.Orient.POSITIVE, false);
          final double tAt = Util3D.tOnLine(attachedEdge1.p1, edge1Tan, pt2);
          // The other end sits at this parameter offset from the pick, e.g. width 1 on an edge of
          // length 4 gives plus or minus 0.25.
          final double d_orig_t_edge1 = (d_point1 ? -1 : 1) * d_boundary_1 / attachedEdge1.length();

          final double[] lens = Geometry.getEdgeSegment(
              attachedEdge1,
              tAt, tAt + d_orig_t_edge1, 0, 1, 0, true);
          if (lens == null)
            throw new ManipException();

          // The midpoint parameter of the dragged side is the anchor from which calcStrutBoundary
          // rebuilds both sides with their old widths.
          final double avgT = (tAt + (tAt + d_orig_t_edge1)) / 2;

          final Point3d[] boundary = StrutUtil.calcStrutBoundary(attachedEdge1, attachedEdge2,
              avgT, d_boundary_1, d_boundary_2);

          if (boundary == null)
            throw new ManipException();

          EgressDoor$DoorGeom newGeom = new EgressDoor$DoorGeom(
              d_geom.d_room1, d_geom.d_room2,
              attachedEdge1, attachedEdge2,
              boundary,
              d_geom.d_dirVec,
              d_geom.d_allowManip);

          // Reversing here undoes the edge swap made for the second side.
          if (!d_edge1)
            newGeom = newGeom.reverseDoor();

          if (newGeom == null || newGeom.getBoundary() == null)
            throw new ManipException();

          return (d_geom = newGeom);
        }
    }
    @Override
    public Object end()
      {
        return d_geom;
      }
  }
